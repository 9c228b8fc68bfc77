/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.font;

/** iText 7's com.itextpdf.kernel.font.PdfFontFactory. */
public class PdfFontFactory {
    public static PdfFont createFont(String fontName, String encoding, boolean embedded) {
        return new PdfFont(fontName, encoding);
    }
}
