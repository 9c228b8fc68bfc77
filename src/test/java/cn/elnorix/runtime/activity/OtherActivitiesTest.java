/*
 * Covers the remaining document buttons through the REST API: archive, copy, sign, print, clear,
 * download, address scripts, Excel export, validation and import, sharing by mail and SMS, and PDF
 * export. Each test starts from a workspace with two saved documents. Checks cover the JSON reply
 * and the form's H2 table. The sharing test runs a local SMTP server and HTTP stubs, pointing the
 * application at them through system properties that are cleared afterwards.
 */
package cn.elnorix.runtime.activity;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.runtime.dynaform.DocsWorkspace;
import cn.elnorix.stubs.KmsConverterServer;
import cn.elnorix.stubs.SmsGatewayServer;

import com.alibaba.fastjson.JSON;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 文档的其它按钮(归档、复制、签章、清除、打印、下载、地址脚本、Excel 导出导入、分享、导出 pdf)
 */
@SpringBootTest
@AutoConfigureMockMvc
class OtherActivitiesTest {

    @Autowired
    MockMvc mvc;

    DocsWorkspace ws;

    /** 表单带保存按钮, 两个文档 d1(First, 5)、d2(Second, 7), 用户已登录 */
    void workspace() throws Exception {
        ws = new DocsWorkspace();
        // A plain save button with no scripts, used only to store documents.
        ws.activities = "{\"id\":\"save\",\"name\":\"Save\",\"type\":11}";
        ws.saveForm();
        ws.syncForms(mvc);
        ws.login(mvc);
        // d1 is First with 5 and d2 is Second with 7; the Excel test relies on 5 + 7 = 12.
        save("d1", "First", 5);
        save("d2", "Second", 7);
    }

    void save(String id, String title, int amount) throws Exception {
        // The workspace uid is appended to the id, so save("d1", ...) stores "d1" + uid.
        mvc.perform(ws.as(put("/api/runtime/" + ws.appId + "/activities/save/execute")).contentType(MediaType.APPLICATION_JSON)
                .content("{\"document\":{\"id\":\"" + id + ws.uid + "\",\"formId\":\"" + ws.formId
                        + "\",\"items\":{\"title\":\"" + title + "\",\"amount\":" + amount + "}}}"));
    }

    ResultActions call(MockHttpServletRequestBuilder req, String body) throws Exception {
        return mvc.perform(ws.as(req).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    String api(String path) {
        return "/api/runtime/" + ws.appId + path;
    }

    String sql(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "");
             ResultSet rs = c.createStatement().executeQuery(query)) {
            // Returns the first column of the first row as text, e.g. "2" for a COUNT(*), or null
            // when no row matches.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    String table() {
        // Quoted so H2 keeps the mixed-case name.
        return "\"TLK_Order" + ws.uid + "\"";
    }

    @Test
    void documentButtons() throws Exception {
        workspace();
        String d1 = "d1" + ws.uid;
        // Archiving copies the document into T_DOCUMENT_ARCHIVE, and its CONTENT holds the title.
        call(get(api("/documents/" + d1 + "/activities/archive")), "").andExpect(jsonPath("$.data").value("归档成功"));
        assertTrue(sql("SELECT CONTENT FROM T_DOCUMENT_ARCHIVE WHERE ID='" + d1 + "'").contains("First"));

        // Copy answers with the new document's id. The posted items override the copy's title.
        String copyId = JSON.parseObject(call(post(api("/documents/" + d1 + "/activities/copy")),
                "{\"document\":{\"items\":{\"title\":\"Copied\"}}}").andReturn().getResponse().getContentAsString())
                .getJSONObject("data").getString("id");
        assertNotEquals(d1, copyId);
        // An empty title is refused with errcode 4001, and the title error is the second entry in
        // errors.
        call(post(api("/documents/" + d1 + "/activities/copy")), "{\"document\":{\"items\":{\"title\":\"\"}}}")
                .andExpect(jsonPath("$.errcode").value(4001)).andExpect(jsonPath("$.errors[1].errmsg").value("Title不能为空"));
        assertEquals("Copied", sql("SELECT ITEM_TITLE FROM " + table() + " WHERE ID='" + copyId + "'"));
        // Copying leaves the source document's title unchanged.
        assertEquals("First", sql("SELECT ITEM_TITLE FROM " + table() + " WHERE ID='" + d1 + "'"));

        // Signing stores the sign value in the SIGN column and also saves the posted title, which
        // the print check below reads.
        call(post(api("/documents/" + d1 + "/activities/sign")), "{\"document\":{\"sign\":\"SIG\",\"items\":{\"title\":\"Signed\"}}}")
                .andExpect(jsonPath("$.data").value("签章成功"));
        assertEquals("SIG", sql("SELECT SIGN FROM " + table() + " WHERE ID='" + d1 + "'"));
        // Print returns the document and its fields, each with its label and current value.
        call(get(api("/forms/" + ws.formId + "/documents/" + d1 + "/activities/print")), "")
                .andExpect(jsonPath("$.data.document.id").value(d1))
                .andExpect(jsonPath("$.data.fields[0].label").value("Title"))
                .andExpect(jsonPath("$.data.fields[0].value").value("Signed"));

        // Clear removes every document of the form, the copy included, so the count drops to 0.
        call(delete(api("/forms/" + ws.formId + "/activities/clear")), "").andExpect(jsonPath("$.data").value("清除成功"));
        assertEquals("0", sql("SELECT COUNT(*) FROM " + table()));
    }

    @Test
    void downloadAndAddressScripts() throws Exception {
        workspace();
        // File under the upload root that the download button's script will point at.
        File file = new File(PropertyUtil.getPath() + "/uploads/dl" + ws.uid + ".txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "x".getBytes());
        // The download button builds the file path from the title. dispatcherUrl reads title and
        // _selects from the parameters.
        ws.write("activity", "{\"id\":\"dl" + ws.uid + "\",\"name\":\"Download\",\"fileNameScript\":\"'/uploads/' + $CURRDOC.getItemValue('title') + '.txt'\","
                + "\"dispatcherUrl\":\"'/next?title=' + $PARAMS.getParameterAsString('title') + '&sel=' + $PARAMS.getParameterAsString('_selects')\"}");
        // d3 is titled dl<uid>, so its script path is exactly the file written above.
        save("d3", "dl" + ws.uid, 1);
        call(post(api("/activities/dl" + ws.uid + "/download")).param("docId", "d3" + ws.uid), "")
                .andExpect(jsonPath("$.data").value("/uploads/dl" + ws.uid + ".txt"));
        // d1's title First gives /uploads/First.txt, which does not exist, so an error message
        // comes back.
        call(post(api("/activities/dl" + ws.uid + "/download")).param("docId", "d1" + ws.uid), "")
                .andExpect(jsonPath("$.errmsg").value("文件不存在"));
        // The document's title and the _selects array arrive as parameters. The two selections are
        // joined with ";", giving /next?title=T&sel=a;b.
        call(put(api("/activities/dl" + ws.uid + "/executeAddress")), "{\"document\":{\"title\":\"T\"},\"_selects\":[\"a\",\"b\"]}")
                .andExpect(jsonPath("$.data.url").value("/next?title=T&sel=a;b"));
    }

    @Test
    void excelExportImportAndValidation() throws Exception {
        workspace();
        // A view named Orders over the form, with columns c1 Title and c2 Amount.
        ws.write("view", "{\"id\":\"v" + ws.uid + "\",\"applicationid\":\"" + ws.appId + "\",\"name\":\"Orders\",\"relatedForm\":\""
                + ws.formId + "\",\"columns\":[{\"id\":\"c1\",\"name\":\"Title\",\"fieldName\":\"title\"},{\"id\":\"c2\",\"name\":\"Amount\",\"fieldName\":\"amount\"}]}");
        // Only column c2 is exported. With selectDocIds empty, both stored documents end up in the
        // sheet.
        byte[] xlsx = call(post(api("/views/v" + ws.uid + "/activities/exportExcel")).param("actId", "x").param("filename", "orders"),
                "{\"selectColumns\":\"c2\",\"selectDocIds\":[]}").andReturn().getResponse().getContentAsByteArray();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            // The sheet takes the view's name.
            Sheet sheet = wb.getSheet("Orders");
            assertEquals("Amount", sheet.getRow(0).getCell(0).getStringCellValue());
            // getLastCellNum is one past the last index, so 1 means a single column.
            assertEquals(1, sheet.getRow(0).getLastCellNum());
            // The sum 5 + 7 = 12 checks both amounts whatever their row order.
            assertEquals(12.0, sheet.getRow(1).getCell(0).getNumericCellValue() + sheet.getRow(2).getCell(0).getNumericCellValue());
        }
        // Progress of the last export: two documents, finished with success.
        call(get("/api/runtime/exportExcel/readProcess"), "").andExpect(jsonPath("$.data.excelExportCount").value(2))
                .andExpect(jsonPath("$.data.exportExcelResult").value("success"));

        // Maps the two header texts written by sheet() onto the title and amount fields.
        ws.write("impmappingconfig", "{\"id\":\"imp" + ws.uid + "\",\"formId\":\"" + ws.formId + "\",\"mappings\":{\"标题\":\"title\",\"金额\":\"amount\"}}");
        String body = "{\"impmappingconfigid\":\"imp" + ws.uid + "\",\"path\":\"" + sheet("good", "A", "B") + "\"}";
        // Validation alone writes nothing, so the count stays at 2.
        call(post(api("/views/v" + ws.uid + "/activities/validationExcel")), body).andExpect(jsonPath("$.errcode").value(0));
        assertEquals("2", sql("SELECT COUNT(*) FROM " + table()));
        // Import stores both rows, and the message ends with the count ": 2".
        call(post(api("/views/v" + ws.uid + "/activities/importExcel")), body)
                .andExpect(jsonPath("$.errcode").value(0)).andExpect(jsonPath("$.data").value(endsWith(": 2")));
        assertEquals("4", sql("SELECT COUNT(*) FROM " + table()));
        call(get("/api/runtime/importExcel/readProcess"), "").andExpect(jsonPath("$.data.excelImportCount").value(2));

        // In the bad sheet, row C is valid but the row after it has an empty title.
        body = "{\"impmappingconfigid\":\"imp" + ws.uid + "\",\"path\":\"" + sheet("bad", "C", "") + "\"}";
        // Only the empty-title row is reported, as row 3 of the sheet when the header is counted.
        call(post(api("/views/v" + ws.uid + "/activities/validationExcel")), body).andExpect(jsonPath("$.errcode").value(4001))
                .andExpect(jsonPath("$.data", contains("第3行: Title不能为空")));
        // An import with any invalid row is refused as a whole: the valid C row is not stored
        // either, so the count stays 4.
        call(post(api("/views/v" + ws.uid + "/activities/importExcel")), body).andExpect(jsonPath("$.errcode").value(4001));
        assertEquals("4", sql("SELECT COUNT(*) FROM " + table()));
    }

    /** uploads 下的 xlsx: 表头 标题/金额, 每个标题一行 */
    String sheet(String name, String... titles) throws Exception {
        // The returned path is relative to PropertyUtil.getPath(), the form the import body uses.
        String path = "/uploads/" + name + ws.uid + ".xlsx";
        new File(PropertyUtil.getPath(), "uploads").mkdirs();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(PropertyUtil.getPath() + path)) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("标题");
            sheet.getRow(0).createCell(1).setCellValue("金额");
            for (String t : titles) {
                // getLastRowNum() + 1 appends below the header, so titles land on rows 1, 2 and so
                // on, each with amount 3.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                row.createCell(0).setCellValue(t);
                row.createCell(1).setCellValue(3);
            }
            wb.write(out);
        }
        return path;
    }

    @Test
    void shareByMailAndSmsAndExportPdf() throws Exception {
        workspace();
        // Port 0 lets the SMTP server and the SMS stub take free ports, which are read back below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
        mail.start();
        HttpServer sms = SmsGatewayServer.start(0);
        HttpServer kms = null;
        try {
            // The KMS stub needs fixed port 8095. A BindException leaves kms null, so the finally
            // block never stops a server this test did not start.
            kms = KmsConverterServer.start(8095);
        } catch (BindException running) {
            // 已有 kms 替身在运行
        }
        // Points mail and SMS at the local stubs. Both properties are cleared in finally so later
        // tests do not inherit them.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("sms.gateway.url", "http://localhost:" + sms.getAddress().getPort() + "/sms/send");
        try {
            String uid = ws.uid;
            UserVO r = new UserVO();
            r.setLoginno("r" + uid);
            // A receiver whose email and phone are then set directly in T_USER, with the uid
            // keeping them distinct.
            AuthTimeServiceManager.userRuntimeService().doCreate(r);
            ConnectionManager.update("UPDATE T_USER SET EMAIL=?, TELEPHONE=? WHERE ID=?", "r" + uid + "@localhost", "139" + uid, r.getId());
            // With email and msm both true, the receiver gets one mail and one SMS.
            call(post(api("/documents/d1" + uid + "/activities/share")), "{\"transpond\":\"Please read\",\"handleUrl\":\"http://localhost/doc/d1\","
                    + "\"receiverid\":\"" + r.getId() + "\",\"email\":true,\"msm\":true}")
                    .andExpect(jsonPath("$.data").value("分享成功: 邮件1封, 短信1条"));
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals("r" + uid + "@localhost", got[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(got[0]).contains("Please read"));
            // The SMS stub keeps the fields of each request it receives. The message must go to
            // the receiver's number and carry handleUrl.
            assertTrue(SmsGatewayServer.MESSAGES.stream().anyMatch(m -> ("139" + uid).equals(m.get("mobile"))
                    && m.get("content").contains("http://localhost/doc/d1")));

            // exportPdf renders the posted HTML and answers with an upload path named after the
            // document id.
            String pdf = JSON.parseObject(call(post(api("/forms/" + ws.formId + "/documents/d1" + uid + "/activities/exportPdf")),
                    "{\"htmlBody\":\"<h1>Order</h1><p>First<br>line</p>\"}").andReturn().getResponse().getContentAsString()).getString("data");
            assertEquals("/uploads/pdf/d1" + uid + ".pdf", pdf);
            // A PDF file starts with the %PDF header.
            assertTrue(new String(Files.readAllBytes(new File(PropertyUtil.getPath() + pdf).toPath())).startsWith("%PDF"));
        } finally {
            System.clearProperty("mail.smtp.port");
            System.clearProperty("sms.gateway.url");
            mail.stop();
            sms.stop(0);
            if (kms != null) {
                kms.stop(0);
            }
        }
    }
}
