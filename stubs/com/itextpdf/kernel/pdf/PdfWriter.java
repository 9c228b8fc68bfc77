/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import java.io.OutputStream;

/** iText 7's com.itextpdf.kernel.pdf.PdfWriter: where the document goes when it is closed. */
public class PdfWriter {
    final OutputStream out;
    final WriterProperties properties;

    public PdfWriter(OutputStream out, WriterProperties properties) {
        this.out = out;
        this.properties = properties;
    }
}
