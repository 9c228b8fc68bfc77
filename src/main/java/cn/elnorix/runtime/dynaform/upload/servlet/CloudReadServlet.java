/*
 * Dispatches one endpoint on the action parameter, defaulting to open, and hands storage to a
 * PdfResource built per request from the document id, user id and action. Open streams the PDF
 * inline; save and presave copy the request body into the resource's save stream, then report;
 * commit and cancel settle an earlier presave. Every other answer is a JSON Resource with code 0
 * on success and 500 on failure.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import cn.elnorix.common.controller.Resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PDF 阅读与盖章(/api/iwebpdf), 文档由 PdfResource 提供. 参数 documentId(真实路径下的 PDF,
 * 如 /uploads/item/2024/a.pdf)、userId、action:
 * open(默认) 回答 PDF; save 以请求体(盖章后的 PDF)覆盖原文档; presave 先存下盖章结果,
 * commit 再用它覆盖原文档, cancel 丢弃它; esids 回答可用印模.
 */
public class CloudReadServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String action = request.getParameter("action");
        action = action == null || action.isEmpty() ? "open" : action;
        PdfResource resource = new PdfResource();
        resource.init(request.getParameter("documentId"), request.getParameter("userId"), action);
        try {
            switch (action) {
                case "open":
                    response.setContentType("application/pdf");
                    // The name is URL-encoded as UTF-8 so non-ASCII names survive in the header;
                    // spaces become plus signs.
                    response.setHeader("Content-Disposition", "inline;filename=\"" + URLEncoder.encode(resource.getDocumentName(), "UTF-8") + "\"");
                    try (InputStream in = resource.getPdfFileStream()) {
                        in.transferTo(response.getOutputStream());
                    }
                    return;
                case "save":
                case "presave":
                    boolean isPdf;
                    try (InputStream in = new BufferedInputStream(request.getInputStream()); OutputStream out = resource.getSavePdfFileSteam()) {
                        // Marking the buffered stream lets the first five bytes be inspected and
                        // then replayed, so the whole body, header included, is copied.
                        in.mark(5);
                        // A PDF begins with the bytes %PDF-; ISO-8859-1 maps each byte to one
                        // char, so the comparison is byte-exact.
                        isPdf = new String(in.readNBytes(5), "ISO-8859-1").equals("%PDF-");
                        in.reset();
                        in.transferTo(out);
                    }
                    // The check only chooses between fail, success and preSuccess; the copy above
                    // has already run either way.
                    if (!isPdf) {
                        resource.fail();
                    } else if ("save".equals(action)) {
                        resource.success();
                    } else {
                        resource.preSuccess();
                    }
                    UploadServlet.writeJson(response, new Resource(isPdf ? 0 : 500, isPdf ? "success" : "fail", null));
                    return;
                case "commit":
                case "cancel":
                    // Commit and cancel depend on a presaved file existing; commit without one
                    // falls to fail and reports 500, while cancel calls fail in both cases.
                    boolean found = resource.getPrePdfFile() != null;
                    if (found && "commit".equals(action)) {
                        resource.success();
                    } else {
                        resource.fail();
                    }
                    UploadServlet.writeJson(response, new Resource(found ? 0 : 500, found ? "success" : "fail", null));
                    return;
                case "esids":
                    UploadServlet.writeJson(response, new Resource(0, "ok", resource.getGBEsids()));
                    return;
                default:
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown action " + action);
            }
        } catch (RuntimeException e) {
            // Reset drops headers and any buffered output before the error JSON is written.
            response.reset();
            UploadServlet.writeJson(response, new Resource(500, e.getMessage(), null));
        }
    }
}
