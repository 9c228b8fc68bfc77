/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

/** iText 7's com.itextpdf.kernel.pdf.PdfReader: the PDF file to read. */
public class PdfReader {
    final String filename;

    public PdfReader(String filename) {
        this.filename = filename;
    }
}
