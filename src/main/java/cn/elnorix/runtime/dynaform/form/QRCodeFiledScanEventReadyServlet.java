/*
 * Registers a pending scan. The three request parameters are stored under a new random UUID in a
 * shared concurrent map, and the key is returned as JSON so the handler servlet can later look the
 * entry up and remove it.
 */
package cn.elnorix.runtime.dynaform.form;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.runtime.dynaform.upload.servlet.UploadServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 二维码字段扫码准备: 为文档(applicationId, docId)的字段 fieldName 登记一次扫码, 回答其 key;
 * 扫到的值由 QRCodeFiledScanEventHandlerServlet 按 key 填入该字段
 */
public class QRCodeFiledScanEventReadyServlet extends HttpServlet {

    /** key -> {applicationId, docId, fieldName} */
    static final Map<String, String[]> SCANS = new ConcurrentHashMap<>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String[] scan = {request.getParameter("applicationId"), request.getParameter("docId"), request.getParameter("fieldName")};
        // All three values must be non-empty. If any is missing the request is rejected with code
        // 500 before a key is created.
        for (String s : scan) {
            if (s == null || s.isEmpty()) {
                UploadServlet.writeJson(response, new Resource(500, "applicationId, docId and fieldName are required", null));
                return;
            }
        }
        String key = UUID.randomUUID().toString();
        // The entry is removed when the handler consumes it; nothing here expires it.
        SCANS.put(key, scan);
        UploadServlet.writeJson(response, new Resource(0, "ok", Collections.singletonMap("key", key)));
    }
}
