/*
 * Receives a file in pieces over several requests. GET reports how many bytes the part file holds,
 * so the client knows where to resume. POST writes the request body at the given offset. Once the
 * part file reaches total bytes, POST passes it to UploadServlet.save under the tray category and
 * deletes it. Replies go out as Resource objects through UploadServlet.writeJson.
 */
package cn.elnorix.support.tray.action;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.runtime.dynaform.upload.servlet.UploadServlet;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 托盘文件断点续传. 参数 fileId(客户端为一个文件取的标识)、fileName:
 * GET 回答已收到的字节数 received, 客户端从那里续传;
 * POST 请求体为从 offset 开始的一段, 收满 total 字节后文件保存到 uploads/tray/&lt;年&gt;/, 回答 filePath.
 * 未收完的部分存放在 uploads/temp/tray/&lt;fileId&gt;.part
 */
public class BreakpointUploadServlet extends HttpServlet {

    private static File partFile(HttpServletRequest request) {
        String fileId = request.getParameter("fileId");
        // fileId may contain only letters, digits, underscore and hyphen, so it cannot bring path
        // separators or dots into the part file path; a missing or other id throws
        // IllegalArgumentException.
        if (fileId == null || !fileId.matches("[\\w-]+")) {
            throw new IllegalArgumentException("fileId 不合法");
        }
        return new File(PropertyUtil.getPath() + "/uploads/temp/tray/" + fileId + ".part");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            JSONObject data = new JSONObject();
            // File.length is 0 when the part file does not exist yet, so a new upload starts at 0.
            data.put("received", partFile(request).length());
            UploadServlet.writeJson(response, new Resource(0, "ok", data));
        } catch (IllegalArgumentException e) {
            UploadServlet.writeJson(response, new Resource(500, e.getMessage(), null));
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        try {
            File part = partFile(request);
            String fileName = request.getParameter("fileName");
            // A missing or non-numeric offset or total throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it is answered with code 4001.
            long offset = Long.parseLong(request.getParameter("offset"));
            long total = Long.parseLong(request.getParameter("total"));
            part.getParentFile().mkdirs();
            // One lock covers all uploads in this JVM, so chunk writes run one at a time and two
            // requests for the same fileId cannot interleave their bytes.
            synchronized (BreakpointUploadServlet.class) {
                // An offset may rewrite bytes already received but may not leave a gap. With 1000
                // bytes received, offset 1000 appends, offset 400 overwrites from byte 400 on, and
                // offset 1200 is rejected.
                if (offset > part.length()) {
                    throw new IllegalArgumentException("offset " + offset + " 超过已收到的 " + part.length() + " 字节");
                }
                try (RandomAccessFile raf = new RandomAccessFile(part, "rw"); InputStream in = request.getInputStream()) {
                    // Opening with rw does not truncate, so a resent chunk that ends before the
                    // current end leaves the later bytes in place.
                    raf.seek(offset);
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        raf.write(buf, 0, n);
                    }
                }
            }
            // JSONObject(true) keeps insertion order, so received comes before the fields that
            // save adds.
            JSONObject data = new JSONObject(true);
            data.put("received", part.length());
            // Completion is judged by size alone, after the lock is released. With total 5000 and
            // 5000 bytes on disk, the file is saved, the part is removed, and the reply carries
            // save's fields besides received.
            if (part.length() >= total) {
                try (InputStream in = new FileInputStream(part)) {
                    data.putAll(UploadServlet.save(fileName, in, "tray"));
                }
                // The part is deleted only after its stream is closed; if save throws, the part
                // stays and GET still reports its length.
                part.delete();
            }
            UploadServlet.writeJson(response, new Resource(0, "ok", data));
        } catch (IllegalArgumentException e) {
            UploadServlet.writeJson(response, new Resource(4001, e.getMessage(), null));
        }
    }
}
