/*
 * Extends UploadServlet, so multipart requests go down the inherited upload path. A plain post
 * instead carries base64 image data, which is decoded and passed to the inherited save in the
 * folder getFolder names. Every outcome is answered as a JSON Resource: 500 when imgData is
 * missing, 4001 when it won't decode, 0 with the saved location otherwise.
 */
package cn.elnorix.runtime.onlinetakephoto;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.runtime.dynaform.upload.servlet.UploadServlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 在线拍照或选择图片: 选择的图片以 multipart 上传; 拍得的照片以参数 imgData(data:image/png;base64,...
 * 或 base64)提交. 保存到 uploads/photo/&lt;年&gt;/, 回答保存位置
 */
public class OnLineTakePhotoServlet extends UploadServlet {

    @Override
    protected String getFolder(Map<String, String> params) {
        return "photo";
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Picked files arrive as multipart and are handled entirely by UploadServlet.
        if (ServletFileUpload.isMultipartContent(request)) {
            super.doPost(request, response);
            return;
        }
        String data = request.getParameter("imgData");
        if (data == null || data.isEmpty()) {
            writeJson(response, new Resource(500, "no imgData", null));
            return;
        }
        // Bare base64 with no data-URL prefix is saved as png.
        String ext = "png";
        int comma = data.indexOf(',');
        if (data.startsWith("data:image/") && comma > 0) {
            // Skips the 11 characters of "data:image/" and reads up to the first ';', or up to the
            // comma when there is none. So "data:image/jpeg;base64,AB==" gives ext "jpeg" and data
            // "AB==".
            ext = data.substring(11, data.indexOf(';') > 0 ? data.indexOf(';') : comma);
            data = data.substring(comma + 1);
        }
        try {
            // The MIME decoder accepts line breaks inside the payload. Malformed base64 raises
            // IllegalArgumentException, whose message goes back with code 4001.
            byte[] bytes = Base64.getMimeDecoder().decode(data);
            writeJson(response, new Resource(0, "ok", Collections.singletonList(
                    save("photo." + ext, new ByteArrayInputStream(bytes), getFolder(null)))));
        } catch (IllegalArgumentException e) {
            writeJson(response, new Resource(4001, e.getMessage(), null));
        }
    }
}
