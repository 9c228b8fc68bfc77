/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfResources;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.extgstate.PdfExtGState;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.pdfbox.cos.COSName;

/** iText 7's com.itextpdf.layout.Document: places text on the pages of a PdfDocument. */
public class Document {
    private final PdfDocument pdfDocument;

    public Document(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    /**
     * Draws the paragraph on the page, rotated by angle (radians) about (x, y), centred on x
     * (CENTER) and hanging from y (TOP), over the page's content.
     */
    public Document showTextAligned(Paragraph p, float x, float y, int pageNumber, TextAlignment textAlign, VerticalAlignment vertAlign, float angle) {
        PdfPage page = pdfDocument.getPage(pageNumber);
        PdfResources res = page.getResources();
        float size = p.fontSize;
        float dx = -p.font.getWidth(p.text) * size / 1000 / 2;
        float dy = -size * 0.88f; // the font's ascent
        StringBuilder ops = new StringBuilder("q\n");
        if (p.opacity != null) {
            PdfExtGState gs = new PdfExtGState();
            gs.state.setNonStrokingAlphaConstant(p.opacity);
            ops.append('/').append(res.addResource(COSName.EXT_G_STATE, gs.state.getCOSObject(), "Gs")).append(" gs\n");
        }
        if (p.fontColor != null) {
            ops.append(f(p.fontColor.r)).append(' ').append(f(p.fontColor.g)).append(' ').append(f(p.fontColor.b)).append(" rg\n");
        }
        double cos = Math.cos(angle), sin = Math.sin(angle);
        ops.append("BT\n/").append(res.addResource(COSName.FONT, p.font.getCOSObject(), "F")).append(' ').append(f(size)).append(" Tf\n")
                .append(f(cos)).append(' ').append(f(sin)).append(' ').append(f(-sin)).append(' ').append(f(cos)).append(' ')
                .append(f(x)).append(' ').append(f(y)).append(" Tm\n")
                .append(f(dx)).append(' ').append(f(dy)).append(" Td\n<").append(p.font.encode(p.text)).append("> Tj\nET\nQ\n");
        byte[] b = ops.toString().getBytes(StandardCharsets.ISO_8859_1);
        page.getStreamAfter().bytes.write(b, 0, b.length);
        return this;
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    /** Writes the document out (see PdfDocument.close). */
    public void close() {
        pdfDocument.close();
    }
}
