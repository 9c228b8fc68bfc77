/*
 * Exercises file upload and download end to end through the HTTP helpers inherited from FilesHttp.
 * The first test turns on encryption only for the upload call, then checks that the stored bytes
 * hide the plaintext while the download returns it intact. The second test builds a two-page PDF
 * beside a docx and checks that the download serves that PDF watermarked and restricted.
 */
package cn.elnorix.runtime.common;

import static org.junit.jupiter.api.Assertions.*;

import cn.elnorix.runtime.dynaform.upload.FilesHttp;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** Encrypted uploads and the watermarked PDF. */
class DownloadControllerTest extends FilesHttp {

    @Test
    void encryptedUploadIsStoredEncryptedAndDownloadedReadable() throws Exception {
        // The property is cleared in the finally, so later uploads run unencrypted even if this
        // upload throws.
        System.setProperty("file.encrypt", "true");
        String path;
        try {
            // The stored path is read from the first entry of the response's data array and reused
            // for the existence check and the download.
            path = upload("/api/UploadServlet", "file", "secret.txt", "top secret".getBytes()).getJSONArray("data").getJSONObject(0).getString("filePath");
        } finally {
            System.clearProperty("file.encrypt");
        }
        // real maps the served path to the file on disk, so this checks the raw stored bytes
        // rather than the served ones.
        assertFalse(new String(Files.readAllBytes(real(path).toPath())).contains("top secret"));
        assertEquals(200, code("GET", "/api/runtime/file/isFileExisted?filename=secret.txt&filepath=" + path, null));
        assertArrayEquals("top secret".getBytes(), send("GET", "/api/runtime/file/download?filename=secret.txt&filepath=" + path, null, null).body());
    }

    @Test
    void watermarkedPdfShowsTheTextOnEachPage() throws Exception {
        // The nanoTime suffix gives each run its own directory.
        String dir = "/uploads/wm" + System.nanoTime() + "/";
        // The PDF sits in a swf folder beside the docx; the request names report.v1.docx but
        // expects report.pdf in Content-Disposition.
        File pdf = real(dir + "swf/report.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(real(dir + "report.docx").toPath(), "docx".getBytes());
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.addPage(new PDPage());
            d.save(pdf);
        }
        HttpResponse<byte[]> r = send("GET", "/api/runtime/file/download?filename=report.v1.docx&filepath=" + dir + "report.docx&watermarkStr=" + enc("机密 Draft"), null, null);
        assertTrue(r.headers().firstValue("Content-Disposition").get().contains("report.pdf"));
        try (PDDocument d = PDDocument.load(r.body())) {
            assertTrue(d.isEncrypted());
            assertTrue(d.getCurrentAccessPermission().canPrint());
            assertFalse(d.getCurrentAccessPermission().canModify());
            PDFTextStripper text = new PDFTextStripper();
            // Each page is checked on its own, so a watermark on only the first page would fail;
            // PDFTextStripper counts pages from 1.
            for (int page = 1; page <= 2; page++) {
                text.setStartPage(page);
                text.setEndPage(page);
                assertTrue(text.getText(d).contains("机密"), "page " + page);
            }
        }
    }
}
