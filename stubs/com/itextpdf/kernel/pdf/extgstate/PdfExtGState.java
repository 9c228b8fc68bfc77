/* Stand-in for iText 7 (AGPL, not used here): only what DownloadController calls, backed by PDFBox. */
package com.itextpdf.kernel.pdf.extgstate;

import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

/** iText 7's com.itextpdf.kernel.pdf.extgstate.PdfExtGState: a graphics state parameter dictionary. */
public class PdfExtGState {
    public final PDExtendedGraphicsState state = new PDExtendedGraphicsState();
}
