/*
 * Completes a scan registered by the ready servlet. The key is removed from the shared
 * pending-scan map, and its stored application id, document id and field name locate the document.
 * The scanned value is then written into that field and the document is saved with no validation
 * and no version check. Replies are JSON with code 0 on success, 404 when the key or document is
 * gone, and 500 on any failure.
 */
package cn.elnorix.runtime.dynaform.form;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.upload.servlet.UploadServlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 二维码字段扫码处理: 收到 key 与扫得的 value, 把 value 填入登记该 key 的文档字段并保存文档
 */
public class QRCodeFiledScanEventHandlerServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String key = request.getParameter("key");
        String value = request.getParameter("value");
        // The entry is removed, not just read, so each key works once. A repeated scan gets the
        // expired reply even if the first attempt failed later.
        String[] scan = key == null ? null : QRCodeFiledScanEventReadyServlet.SCANS.remove(key);
        if (scan == null) {
            UploadServlet.writeJson(response, new Resource(404, "扫码已失效", null));
            return;
        }
        try {
            DocumentProcess process = RunTimeServiceManager.documentProcess(scan[0]);
            Document doc = process.doView(scan[1]);
            if (doc == null) {
                UploadServlet.writeJson(response, new Resource(404, "文档不存在", null));
                return;
            }
            Item item = doc.findItem(scan[2]);
            if (item == null) {
                // A field that has no item yet is added as VARCHAR.
                doc.addItem(new Item(scan[2], "VARCHAR", value));
            } else {
                item.setValue(value);
            }
            // With validation and the version check both off, the value is stored even if it
            // breaks field rules or the document has changed meanwhile.
            process.doUpdate(doc, false, false);
            UploadServlet.writeJson(response, new Resource(0, "ok", value));
        } catch (Exception e) {
            // The exception message is returned as the reply text.
            UploadServlet.writeJson(response, new Resource(500, e.getMessage(), null));
        }
    }
}
