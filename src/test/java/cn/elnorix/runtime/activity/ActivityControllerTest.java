/*
 * Drives form buttons through the runtime REST API with MockMvc, against a fresh workspace built
 * by each test. Requests carry JSON document bodies. Checks cover the JSON replies and the rows in
 * the form's H2 table, read over plain JDBC. Ids and the table name carry the workspace's uid.
 */
package cn.elnorix.runtime.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.DocsWorkspace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class ActivityControllerTest {

    @Autowired
    MockMvc mvc;

    /**
     * Set by workspace; the helpers below read its app, form, database URL and uid from it.
     */
    DocsWorkspace ws;

    /** 表单带保存按钮(11), 工作空间另有脚本按钮(13); 表已同步, 用户已登录 */
    DocsWorkspace workspace() throws Exception {
        // Save button (type 11). The before script returns a message only when the block parameter
        // is yes, and an empty string otherwise. The after script answers with "Saved " plus the
        // title.
        ws = new DocsWorkspace();
        ws.activities = "{\"id\":\"save\",\"name\":\"Save\",\"type\":11,"
                + "\"beforeActionScript\":\"$PARAMS.getParameterAsString('block') == 'yes' ? 'Blocked by before script' : ''\","
                + "\"afterActionScript\":\"'Saved ' + $CURRDOC.getItemValue('title')\"}";
        ws.saveForm();
        // Script button (type 13). Its action script sets the title, and dispatcherUrl builds a
        // link from the title.
        ws.write("activity", "{\"id\":\"script" + ws.uid + "\",\"name\":\"Run\",\"type\":13,"
                + "\"actionScript\":\"$CURRDOC.findItem('title').setValue('by script')\","
                + "\"dispatcherUrl\":\"'/next?title=' + $CURRDOC.getItemValue('title')\"}");
        ws.syncForms(mvc);
        ws.login(mvc);
        return ws;
    }

    String body(String docId, String title, Object amount, String extra) {
        // extra goes before document and must bring its own trailing comma. amount is inserted
        // raw, so body("d1x", "First", 5, "") gives
        // {"document":{"id":"d1x","formId":...,"items":{"title":"First","amount":5}}}.
        return "{" + extra + "\"document\":{\"id\":\"" + docId + "\",\"formId\":\"" + ws.formId
                + "\",\"items\":{\"title\":\"" + title + "\",\"amount\":" + amount + "}}}";
    }

    ResultActions call(String action, String actId, String body) throws Exception {
        String url = "/api/runtime/" + ws.appId + "/activities/" + actId + "/" + action;
        // execute goes by PUT; every other action goes by POST.
        return mvc.perform(ws.as("execute".equals(action) ? put(url) : post(url))
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    int rows() throws Exception {
        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM \"TLK_Order" + ws.uid + "\"")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void executeSavesDocumentsAndRefusesInvalidOnes() throws Exception {
        workspace();
        // A valid save runs through to AfterAction. The after script's text comes back nested
        // under result.data.content.content.
        call("execute", "save", body("d1" + ws.uid, "First", 5, ""))
                .andExpect(jsonPath("$.data.step").value("AfterAction"))
                .andExpect(jsonPath("$.data.result.data.content.content").value("Saved First"));
        call("execute", "save", body("d2" + ws.uid, "Second", 7, ""));
        assertEquals(2, rows());

        // An empty title fails validation, with the error on the title field.
        call("execute", "save", body("d3" + ws.uid, "", 1, ""))
                .andExpect(jsonPath("$.data.success").value(false))
                .andExpect(jsonPath("$.data.result.errors[0].field").value("title"))
                .andExpect(jsonPath("$.data.result.errors[0].errmsg").value("Title不能为空"));
        // A negative amount is refused with its own message.
        call("execute", "save", body("d4" + ws.uid, "Neg", -1, ""))
                .andExpect(jsonPath("$.data.result.errors[0].errmsg").value("Amount must not be negative"));
        // Neither refused save added a row.
        assertEquals(2, rows());

        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "")) {
            // Deletes d2 over plain JDBC, going around the application.
            c.createStatement().executeUpdate("DELETE FROM \"TLK_Order" + ws.uid + "\" WHERE ID='d2" + ws.uid + "'");
        }
        try {
            // doView still returns d2 after its row is gone, so this read is answered without the
            // table. The assertion message names where the copy is held.
            assertNotNull(RunTimeServiceManager.documentProcess(ws.appId).doView("d2" + ws.uid), "DocumentDAOAspect's cache");
        } finally {
            // Closes the persistence session and connection after doView, even when the assertion
            // fails.
            PersistenceUtils.closeSessionAndConnection();
        }
    }

    @Test
    void beforeScriptMessageStopsSaveAndAfterScriptAnswers() throws Exception {
        workspace();
        String blocked = body("d1" + ws.uid, "First", 1, "\"block\":\"yes\",");
        // A non-empty before-script result stops at BeforeAction and comes back as the message,
        // and nothing is saved.
        call("execute", "save", blocked)
                .andExpect(jsonPath("$.data.step").value("BeforeAction"))
                .andExpect(jsonPath("$.data.result.data.content").value("Blocked by before script"));
        assertEquals(0, rows());
        // Runs only the before script, which returns the same text under data.content.
        call("runbeforeactionscript", "save", blocked)
                .andExpect(jsonPath("$.data.content").value("Blocked by before script"));
        // Runs only the after script: it answers as it would after a save, yet stores no row.
        call("runafteractionscript", "save", body("d1" + ws.uid, "First", 1, ""))
                .andExpect(jsonPath("$.data.result.data.content.content").value("Saved First"));
        assertEquals(0, rows());
    }

    @Test
    void scriptButtonRunsAndRunScriptReturnsItsValue() throws Exception {
        workspace();
        // The script button completes every step.
        call("execute", "script" + ws.uid, body("d1" + ws.uid, "First", 1, ""))
                .andExpect(jsonPath("$.data.success").value(true)).andExpect(jsonPath("$.data.step").value("AfterAction"));
        // Saves d1 as First; the invalid save that follows leaves the stored title as First.
        call("execute", "save", body("d1" + ws.uid, "First", 1, ""));
        call("execute", "save", body("d1" + ws.uid, "", 1, "")).andExpect(jsonPath("$.data.success").value(false));
        // runScript evaluates the button's dispatcherUrl against the stored d1, giving
        // /next?title=First.
        mvc.perform(ws.as(get("/api/runtime/" + ws.appId + "/activities/script" + ws.uid + "/runScript"))
                .param("docId", "d1" + ws.uid).param("fieldName", "dispatcherUrl"))
                .andExpect(jsonPath("$.data").value("/next?title=First"));
    }

    @Test
    void childDocumentKeepsItsParentUnlessIndependent() throws Exception {
        workspace();
        // parentId is spliced into the document JSON just before items.
        call("execute", "save", body("c1" + ws.uid, "Child", 1, "").replace("\"items\"", "\"parentId\":\"p1\",\"items\""));
        // With isRelate true, the parent is not stored.
        call("execute", "save", body("c2" + ws.uid, "Related", 1, "")
                .replace("\"items\"", "\"parentId\":\"p2\",\"isRelate\":\"true\",\"items\""));
        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT PARENT FROM \"TLK_Order" + ws.uid + "\" ORDER BY ID")) {
            rs.next();
            assertEquals("p1", rs.getString(1));
            rs.next();
            assertNull(rs.getString(1));
        }
    }

    @Test
    void recordHandleLogWritesLog() throws Exception {
        workspace();
        mvc.perform(ws.as(post("/api/runtime/activities/recordHandleLog"))
                .param("formId", ws.formId).param("actType", "Save"))
                .andExpect(jsonPath("$.errcode").value(0));
        // Exactly one T_LOG row, with type Save and a description made of the {*[Form]*} key
        // followed by the form's name.
        assertEquals(1, ConnectionManager.query("SELECT * FROM T_LOG WHERE TYPE=? AND DESCRIPTION=?", "Save",
                "{*[Form]*}-Order" + ws.uid).size());
    }
}
