/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;

/** iText 7's com.itextpdf.kernel.pdf.PdfPage. */
public class PdfPage {
    private final PdfDocument document;
    public final PDPage page;
    private PdfStream after;

    PdfPage(PdfDocument document, PDPage page) {
        this.document = document;
        this.page = page;
        if (page.getResources() == null) {
            page.setResources(new PDResources());
        }
    }

    public Rectangle getPageSizeWithRotation() {
        PDRectangle box = page.getMediaBox();
        return page.getRotation() % 180 == 0
                ? new Rectangle(box.getLowerLeftX(), box.getLowerLeftY(), box.getWidth(), box.getHeight())
                : new Rectangle(box.getLowerLeftY(), box.getLowerLeftX(), box.getHeight(), box.getWidth());
    }

    /** Content is always drawn in the page's own unrotated space here, which is what true asks for. */
    public void setIgnorePageRotationForContent(boolean ignore) {
    }

    public PdfStream newContentStreamBefore() {
        return newContentStream(true);
    }

    /**
     * The stream drawn over the page, made once: the page's own content is wrapped in q ... Q so
     * that its graphics state does not leak into what is drawn after it.
     */
    public PdfStream getStreamAfter() {
        if (after == null) {
            newContentStream(true).bytes.write("q\n".getBytes(), 0, 2);
            after = newContentStream(false);
            after.bytes.write("Q\n".getBytes(), 0, 2);
        }
        return after;
    }

    private PdfStream newContentStream(boolean before) {
        List<PDStream> streams = new ArrayList<>();
        page.getContentStreams().forEachRemaining(streams::add);
        PdfStream s = new PdfStream(new PDStream(document.document));
        streams.add(before ? 0 : streams.size(), s.stream);
        page.setContents(streams);
        document.streams.add(s);
        return s;
    }

    public PdfResources getResources() {
        return new PdfResources(page.getResources());
    }

    public PdfDocument getDocument() {
        return document;
    }
}
