/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.extgstate.PdfExtGState;

import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.cos.COSName;

/** iText 7's com.itextpdf.kernel.pdf.canvas.PdfCanvas: writes operators into a page content stream. */
public class PdfCanvas {
    private final PdfStream stream;
    private final PdfResources resources;

    public PdfCanvas(PdfStream stream, PdfResources resources, PdfDocument document) {
        this.stream = stream;
        this.resources = resources;
    }

    private PdfCanvas write(String operators) {
        byte[] b = (operators + "\n").getBytes(StandardCharsets.ISO_8859_1);
        stream.bytes.write(b, 0, b.length);
        return this;
    }

    public PdfCanvas saveState() {
        return write("q");
    }

    public PdfCanvas restoreState() {
        return write("Q");
    }

    public PdfCanvas setExtGState(PdfExtGState state) {
        return write("/" + resources.addResource(COSName.EXT_G_STATE, state.state.getCOSObject(), "Gs") + " gs");
    }
}
