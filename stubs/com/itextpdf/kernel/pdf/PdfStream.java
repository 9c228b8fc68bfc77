/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.pdmodel.common.PDStream;

/** iText 7's com.itextpdf.kernel.pdf.PdfStream: a page content stream, written when the document closes. */
public class PdfStream {
    final PDStream stream;
    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    PdfStream(PDStream stream) {
        this.stream = stream;
    }
}
