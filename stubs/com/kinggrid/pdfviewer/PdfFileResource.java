/* Stand-in for KingGrid iWebPDF SDK's com.kinggrid.pdfviewer.PdfFileResource (the SDK is not served):
 * the fields and methods PdfResource uses, driven by CloudReadServlet. */
package com.kinggrid.pdfviewer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Where the PDF reader gets a document and where a stamped document goes. */
public abstract class PdfFileResource {
    /** The document to read, the user reading it, and the reader's action (open, save, ...). */
    protected String documentId;
    protected String userId;
    protected String action;

    public void init(String documentId, String userId, String action) {
        this.documentId = documentId;
        this.userId = userId;
        this.action = action;
    }

    public abstract String getPdfFile();

    public abstract InputStream getPdfFileStream();

    public abstract OutputStream getSavePdfFileSteam();

    public abstract String getDocumentName();

    public abstract void success();

    public abstract void fail();

    public abstract void preSuccess();

    public abstract String getPrePdfFile();

    public abstract List<String> getGBEsids();
}
