/*
 * Drives the file endpoints of the running program over HTTP through the helpers inherited from
 * FilesHttp. Those helpers sign in once and build an application on H2 with the form files-form.
 * The first test follows one uploaded file through the stored upload record, the existence check,
 * download, the PDF preview lookup, attachment sorting inside a document and deletion, so each
 * step depends on the path the upload returned. The other two cover refused page uploads and the
 * FTP save mode, which system properties switch on only for the length of that test.
 */
package cn.elnorix.runtime.dynaform.upload;

import static org.junit.jupiter.api.Assertions.*;

import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.*;
import cn.elnorix.runtime.dynaform.upload.ejb.UploadVO;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;

/** Upload (local and FTP mode), check, download, PDF preview path, sort and delete. */
class FileUploadControllerTest extends FilesHttp {
    /**
     * Upload URL shared by the tests: field f1 of the application, save mode 00 and an empty
     * target path, with the multipart field for the file named files.
     */
    static final String UP = "/api/runtime/upload?applicationId=" + APP + "&allowedTypes=file&fieldId=f1&fileSaveMode=00&path=&actionType=upload";

    /**
     * Reads filePath from the first entry of the answer's data array.
     */
    static String filePath(JSONObject answer) {
        return answer.getJSONArray("data").getJSONObject(0).getString("filePath");
    }

    @Test
    void uploadCheckDownloadPreviewSortDelete() throws Exception {
        byte[] text = "文件内容".getBytes("UTF-8");
        String path = filePath(upload(UP, "files", "报告.txt", text));
        // The same bytes under a .jsp name are refused with errcode 4001, so the refusal rests on
        // the file name and not on the content.
        assertEquals(4001, upload(UP, "files", "x.jsp", text).getIntValue("errcode"));
        // The upload is found again through its PATH column. The stored name keeps the original
        // Chinese file name, and a .task file named after the record id is expected under
        // /uploads/kmconvert.
        UploadVO vo = RunTimeServiceManager.uploadProcess(APP).findByColumnName1("PATH", path);
        assertEquals("报告.txt", vo.getName());
        assertTrue(real("/uploads/kmconvert/" + vo.getId() + ".task").exists());

        String q = "?filename=" + enc("报告.txt") + "&filepath=" + path;
        assertEquals(200, code("GET", "/api/runtime/file/isFileExisted" + q, null));
        // isFileExisted answers errcode 200 for the uploaded file and 500 for a path with nothing
        // behind it.
        assertEquals(500, code("GET", "/api/runtime/file/isFileExisted?filepath=/uploads/none.txt", null));
        HttpResponse<byte[]> dl = send("GET", "/api/runtime/file/download" + q, null, null);
        assertArrayEquals(text, dl.body());
        // HttpClient exposes header values as ISO-8859-1 characters, so getBytes with ISO-8859-1
        // recovers the raw header bytes, and decoding those as UTF-8 shows the Chinese file name.
        assertTrue(new String(dl.headers().firstValue("Content-Disposition").get().getBytes("ISO-8859-1"), "UTF-8").contains("报告.txt"));

        String pdfApi = "/api/runtime/file/" + vo.getId() + "/pdf?path=" + path;
        // The preview answers 404 as long as no converted PDF exists.
        assertEquals(404, code("GET", pdfApi, null));
        String pdf = path.substring(0, path.lastIndexOf('/') + 1) + "swf/" + vo.getId() + ".pdf";
        real(pdf).getParentFile().mkdirs();
        Files.write(real(pdf).toPath(), text);
        assertEquals(pdf, json("GET", pdfApi, null, null).getString("data"));

        DocumentProcess docs = RunTimeServiceManager.documentProcess(APP);
        Document doc = new Document();
        doc.setId("files-doc-" + System.nanoTime());
        doc.setFormid(FORM);
        // The attach item starts as ["a", path]; sort receives the reversed list and must both
        // return it and store it on the document.
        doc.addItem(new Item("attach", "TEXT", "[\"a\",\"" + path + "\"]"));
        docs.doCreateOrUpdate(doc, user);
        JSONObject sort = new JSONObject().fluentPut("applicationId", APP).fluentPut("formId", FORM).fluentPut("docId", doc.getId())
                .fluentPut("itemName", "attach").fluentPut("itemValue", "[\"" + path + "\",\"a\"]");
        assertEquals(List.of(path, "a"), json("POST", "/api/runtime/files/sort", "application/json", sort.toJSONString().getBytes()).getJSONArray("data"));
        assertEquals("[\"" + path + "\",\"a\"]", docs.doView(doc.getId()).getItemValue("attach"));

        // Delete gets the path to remove and, in attach, the list to keep. Afterwards the file,
        // the upload record and the path inside the item are all gone.
        assertEquals(0, code("DELETE", "/api/runtime/files/delete?applicationId=" + APP + "&formId=" + FORM + "&docId=" + doc.getId()
                + "&path=" + enc(path) + "&attach=" + enc("[\"a\"]"), null));
        assertFalse(real(path).exists());
        assertNull(RunTimeServiceManager.uploadProcess(APP).doView(vo.getId()));
        assertEquals("[\"a\"]", docs.doView(doc.getId()).getItemValue("attach"));
    }

    @Test
    void htmlPagesAreRefused() throws Exception {
        byte[] page = "<html><body><p>Notes</p></body></html>".getBytes();
        // Both the runtime upload and UploadServlet, whose file field is named file, refuse an
        // .html page with errcode 4001.
        assertEquals(4001, upload(UP, "files", "notes.html", page).getIntValue("errcode"));
        assertEquals(4001, upload("/api/UploadServlet", "file", "notes.html", page).getIntValue("errcode"));
    }

    @Test
    void ftpModeUploadsToAndDownloadsFromTheFtpServer() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 0 lets the system pick a free port, which is read back from the listener after
        // start and handed to the program through ftp.port.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName("myapps");
        ftpUser.setPassword("myapps");
        ftpUser.setHomeDirectory(home.getPath());
        // The account needs WritePermission, since the FTP server refuses uploads into the home
        // folder without it.
        ftpUser.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(ftpUser);
        FtpServer server = factory.createServer();
        server.start();
        // ftp.port and file.mode.ftp are set only inside this test and cleared in finally, so the
        // other tests keep saving to the local upload folder.
        System.setProperty("ftp.port", "" + factory.getListener("default").getPort());
        System.setProperty("file.mode.ftp", "true");
        try {
            String path = filePath(upload(UP, "files", "a.txt", "via ftp".getBytes()));
            // In FTP mode the file lands under the FTP home at the returned path and not under the
            // local upload root, yet download still serves its bytes.
            assertEquals("via ftp", Files.readString(new File(home, path).toPath()));
            assertFalse(real(path).exists());
            assertArrayEquals("via ftp".getBytes(), send("GET", "/api/runtime/file/download?filename=a.txt&filepath=" + path, null, null).body());
            // The dedicated FTP endpoint takes its file in the field multipartFile.
            path = filePath(upload("/api/runtime/upload/ftp", "multipartFile", "b.txt", "second".getBytes()));
            assertEquals("second", Files.readString(new File(home, path).toPath()));
        } finally {
            System.clearProperty("file.mode.ftp");
            System.clearProperty("ftp.port");
            server.stop();
        }
    }
}
