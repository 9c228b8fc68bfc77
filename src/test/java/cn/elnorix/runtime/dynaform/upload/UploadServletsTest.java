/*
 * Checks further file servlets of the running program through the FilesHttp helpers. They cover
 * several upload servlets that each save under their own folder of /uploads, the resumable tray
 * upload, and the PDF reader's open, save, presave and commit actions. They also cover the QR-code
 * scan that writes a field of a document, and whether Axis's admin servlet answers. Tests build
 * their ids from System.nanoTime, so each run uses fresh ids in the shared workspace.
 */
package cn.elnorix.runtime.dynaform.upload;

import static org.junit.jupiter.api.Assertions.*;

import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.*;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The upload servlets, the PDF reader, the QR-code field scan and Axis's admin servlet. */
class UploadServletsTest extends FilesHttp {

    /**
     * Asserts a successful answer, that the first saved path sits in /uploads/<folder>/ and that
     * the file there holds exactly data. The whole answer serves as the failure message of the
     * first check.
     */
    String saved(JSONObject answer, String folder, byte[] data) throws Exception {
        assertEquals(0, answer.getIntValue("errcode"), answer.toString());
        String path = answer.getJSONArray("data").getJSONObject(0).getString("filePath");
        assertTrue(path.startsWith("/uploads/" + folder + "/"), path);
        assertArrayEquals(data, Files.readAllBytes(real(path).toPath()));
        return path;
    }

    @Test
    void uploadServletsSaveUnderUploads() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Each pair is a servlet URL and the folder under /uploads where its saves are expected;
        // UploadServlet takes that folder from its path parameter.
        String[][] servlets = {{"/api/portal/FrontFileAndImageUploadServlet", "portal"}, {"/api/portal/share/component/sign/upload", "sign"},
                {"/api/UploadServlet?path=lib/icon", "lib/icon"}, {"/runtime/app/upload", "app"}, {"/api/onLineTakePhotoServlet", "photo"}};
        for (String[] s : servlets) {
            saved(upload(s[0], "file", "图片.png", png), s[1], png);
            // Each servlet saves the Chinese-named image and refuses the same bytes named .jspx
            // with errcode 4001.
            assertEquals(4001, upload(s[0], "file", "x.jspx", png).getIntValue("errcode"));
        }
        // The photo servlet also takes a form field imgData holding a base64 data URL. The saved
        // file is expected to end in .jpeg, following the image/jpeg type of that URL.
        byte[] form = ("imgData=" + enc("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(png))).getBytes();
        assertTrue(saved(json("POST", "/api/onLineTakePhotoServlet", "application/x-www-form-urlencoded", form), "photo", png).endsWith(".jpeg"));
    }

    @Test
    void trayUploadResumesFromWhatArrived() throws Exception {
        // The file is announced as 10 bytes. The offset is appended per request and left empty for
        // the status query.
        String id = "t" + System.nanoTime(), url = "/api/tray/service/upload?fileId=" + id + "&fileName=" + enc("书.txt") + "&total=10&offset=";
        assertEquals(6, json("POST", url + 0, "application/octet-stream", "012345".getBytes()).getJSONObject("data").getIntValue("received"));
        // A GET with no offset reports how much has already arrived, which is where a client
        // resumes.
        assertEquals(6, json("GET", url, null, null).getJSONObject("data").getIntValue("received"));
        // A chunk at offset 8 would leave bytes 6 and 7 missing, so it is refused with 4001.
        assertEquals(4001, json("POST", url + 8, "application/octet-stream", "89".getBytes()).getIntValue("errcode"));
        // Bytes 6 to 9 complete the 10 announced bytes, and the answer then carries the original
        // name and the path of the joined file.
        JSONObject done = json("POST", url + 6, "application/octet-stream", "6789".getBytes()).getJSONObject("data");
        assertEquals("书.txt", done.getString("fileName"));
        assertEquals("0123456789", Files.readString(real(done.getString("filePath")).toPath()));
    }

    @Test
    void pdfReaderOpensAndSavesStampedPdf() throws Exception {
        File file = real("/uploads/read/" + System.nanoTime() + ".pdf");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "%PDF-1.4 original");
        // documentId is the file's path relative to the upload root, taken by cutting off the
        // root's own path.
        String url = "/api/iwebpdf?userId=u1&documentId=" + file.getPath().substring(real("").getPath().length());
        assertEquals("%PDF-1.4 original", new String(send("GET", url, null, null).body()));
        // A body that does not begin like a PDF is refused with 500.
        assertEquals(500, code("POST", url + "&action=save", "not a pdf".getBytes()));
        assertEquals(0, code("POST", url + "&action=save", "%PDF-1.4 stamped".getBytes()));
        assertEquals("%PDF-1.4 stamped", Files.readString(file.toPath()));
        // presave keeps the new bytes aside without touching the file; commit then writes them.
        assertEquals(0, code("POST", url + "&action=presave", "%PDF-1.4 stamped twice".getBytes()));
        assertEquals("%PDF-1.4 stamped", Files.readString(file.toPath()));
        assertEquals(0, code("POST", url + "&action=commit", null));
        assertEquals("%PDF-1.4 stamped twice", Files.readString(file.toPath()));
        // A documentId that climbs out of the upload root with .. is answered with 500.
        assertEquals(500, code("GET", "/api/iwebpdf?documentId=/../x.pdf", null));
    }

    @Test
    void qrScanFillsTheField() throws Exception {
        DocumentProcess docs = RunTimeServiceManager.documentProcess(APP);
        Document doc = new Document();
        doc.setId("qr-" + System.nanoTime());
        doc.setFormid(FORM);
        docs.doCreateOrUpdate(doc, user);
        // ready returns a key that ties the document and its field code to the scan that follows.
        String key = json("POST", "/api/portal/document/qrcodefield/ready?applicationId=" + APP + "&docId=" + doc.getId() + "&fieldName=code", null, null)
                .getJSONObject("data").getString("key");
        assertEquals(0, code("POST", "/api/portal/document/qrcodefield/handle?key=" + key + "&value=" + enc("条码-42"), null));
        assertEquals("条码-42", docs.doView(doc.getId()).getItemValue("code"));
        // The key works once: a second scan with it answers 404.
        assertEquals(404, code("POST", "/api/portal/document/qrcodefield/handle?key=" + key + "&value=x", null));
    }

    @Test
    void axisAdminServletAnswers() throws Exception {
        assertEquals(200, send("GET", "/api/servlet/AdminServlet", null, null).statusCode());
    }
}
