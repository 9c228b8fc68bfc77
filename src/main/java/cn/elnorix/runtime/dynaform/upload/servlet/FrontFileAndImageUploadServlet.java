/*
 * Upload servlet with a fixed portal folder; the path parameter has no effect here.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import java.util.Map;

/**
 * 前台(门户)上传文件与图片: 保存到 uploads/portal/&lt;年&gt;/
 */
public class FrontFileAndImageUploadServlet extends UploadServlet {

    @Override
    protected String getFolder(Map<String, String> params) {
        return "portal";
    }
}
