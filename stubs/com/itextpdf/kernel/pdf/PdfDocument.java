/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

/** iText 7's com.itextpdf.kernel.pdf.PdfDocument in stamping mode: read, change, write on close. */
public class PdfDocument {
    final PDDocument document;
    final List<PdfStream> streams = new ArrayList<>();
    private final Map<Integer, PdfPage> pages = new HashMap<>();
    private final PdfWriter writer;

    public PdfDocument(PdfReader reader, PdfWriter writer) throws IOException {
        this.document = PDDocument.load(new File(reader.filename));
        this.writer = writer;
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    /** Pages are numbered from 1. */
    public PdfPage getPage(int pageNum) {
        return pages.computeIfAbsent(pageNum, n -> new PdfPage(this, document.getPage(n - 1)));
    }

    public void close() {
        try {
            for (PdfStream s : streams) {
                try (OutputStream out = s.stream.createOutputStream()) {
                    s.bytes.writeTo(out);
                }
            }
            if (writer.properties != null && writer.properties.policy != null) {
                document.protect(writer.properties.policy);
            } else {
                document.setAllSecurityToBeRemoved(true);
            }
            document.save(writer.out);
            document.close();
        } catch (IOException e) {
            // Failures surface as UncheckedIOException here, where iText's close throws its own
            // PdfException.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
