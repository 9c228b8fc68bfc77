/*
 * Upload servlet with the folder fixed to sign, whatever path is sent.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import java.util.Map;

/**
 * 上传签名图片: 保存到 uploads/sign/&lt;年&gt;/
 */
public class SignUploadServlet extends UploadServlet {

    @Override
    protected String getFolder(Map<String, String> params) {
        return "sign";
    }
}
