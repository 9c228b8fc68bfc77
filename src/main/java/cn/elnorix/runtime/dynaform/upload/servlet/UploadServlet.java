/*
 * Handles multipart uploads: request parameters and form fields are gathered first, then each file
 * part goes to save under the folder from getFolder, which subclasses override. The JSON answer is
 * a Resource whose data lists the saved files, or an error code when a name, type, path or parse
 * fails. save and writeJson are also called by CloudReadServlet.
 */
package cn.elnorix.runtime.dynaform.upload.servlet;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.util.FileEncryptAndDecrypt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 上传文件(设计时、运行时): multipart 中的每个文件保存到 uploads/&lt;path 参数, 默认 item&gt;/&lt;年&gt;/,
 * 回答每个文件的保存位置 [{fileName, filePath, fileSize, fileType}]
 */
public class UploadServlet extends HttpServlet {

    /**
     * Extensions refused because a server or browser could run them; compared after lower-casing.
     */
    private static final List<String> EXCLUDE_TYPES = Arrays.asList("jsp", "class", "jspx", "jspf", "html", "htm", "xhtml", "shtml", "svg", "js", "php", "asp", "aspx");

    /** uploads 下的保存目录 */
    protected String getFolder(Map<String, String> params) {
        // Trimmed path parameter, or item when missing or blank; e.g. " docs " gives docs.
        String path = params.get("path");
        return path == null || path.trim().isEmpty() ? "item" : path.trim();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Only the first value of each query parameter is kept.
        request.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
        JSONArray result = new JSONArray();
        try {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            upload.setHeaderEncoding("UTF-8");
            List<FileItem> items = upload.parseRequest(request);
            // Form fields get a pass of their own so getFolder sees them even when they follow the
            // file parts; they override same-named query parameters.
            for (FileItem item : items) {
                if (item.isFormField()) {
                    params.put(item.getFieldName(), item.getString("UTF-8"));
                }
            }
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    try (InputStream in = item.getInputStream()) {
                        result.add(save(item.getName(), in, getFolder(params)));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // A bad name, type or path answers code 4001; files saved before the failing one stay
            // on disk and are not listed.
            writeJson(response, new Resource(4001, e.getMessage(), null));
            return;
        } catch (FileUploadException e) {
            writeJson(response, new Resource(500, e.getMessage(), null));
            return;
        }
        writeJson(response, new Resource(0, "ok", result));
    }

    /**
     * 保存到 uploads/folder/年/随机id.扩展名(file.encrypt 为 true 时加密保存), 拒绝 jsp、class、html、svg、js
     * 等服务器或浏览器会执行的类型、无扩展名与含路径的文件名
     */
    public static JSONObject save(String fileName, InputStream in, String folder) throws IOException {
        // The extension is what follows the last dot: a.tar.GZ gives gz, README gives an empty one
        // and is refused.
        int dot = fileName.lastIndexOf(".");
        String extName = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        if (fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("上传的文件名称不合法！");
        }
        if (extName.trim().isEmpty() || EXCLUDE_TYPES.contains(extName)) {
            throw new IllegalArgumentException("上传的文件类型不合法！");
        }
        // Files land under uploads/<folder>/<current year>/ with a random UUID name, so only the
        // extension of the client's name reaches the disk.
        String dir = "/uploads/" + folder + "/" + Calendar.getInstance().get(Calendar.YEAR) + "/";
        String name = UUID.randomUUID() + "." + extName;
        // Canonical paths resolve .. segments; a folder such as ../conf resolves outside uploads
        // and is refused.
        File uploads = new File(PropertyUtil.getPath(), "uploads").getCanonicalFile();
        File file = new File(PropertyUtil.getPath() + dir + name);
        if (!file.getCanonicalPath().startsWith(uploads.getPath() + File.separator)) {
            throw new IllegalArgumentException("上传的文件路径不合法！");
        }
        file.getParentFile().mkdirs();
        // Files.copy without options fails if the target exists; the random name makes that
        // unlikely.
        long size = Files.copy(in, file.toPath());
        // The reported size was counted during the copy, before any encryption.
        if (FileEncryptAndDecrypt.isEnabled()) {
            FileEncryptAndDecrypt.encryptFile(file);
        }
        // true asks fastjson for an ordered object, keeping the keys in insertion order.
        JSONObject info = new JSONObject(true);
        info.put("fileName", fileName);
        info.put("filePath", dir + name);
        info.put("fileSize", size);
        // The type carries the leading dot, matching UploadVO.type.
        info.put("fileType", "." + extName);
        return info;
    }

    public static void writeJson(HttpServletResponse response, Object body) throws IOException {
        // The content type with charset is set before getWriter so the writer uses UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(body));
    }
}
