/*
 * Upload servlet whose folder is fixed to app, ignoring any path parameter.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import java.util.Map;

/**
 * 移动端上传文件: 保存到 uploads/app/&lt;年&gt;/
 */
public class AppUploadServlet extends UploadServlet {

    @Override
    protected String getFolder(Map<String, String> params) {
        return "app";
    }
}
