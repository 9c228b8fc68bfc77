/*
 * Checks form synchronization against the H2 database that each DocsWorkspace creates, reading
 * tables and columns back through JDBC metadata after syncing. The tests cover creating the form
 * table, adding a column when a field is added, the startup listener warming up applications when
 * a url.index file exists, and the status text naming a form that failed or reporting an error for
 * a missing application.
 */
package cn.elnorix.runtime.dynaform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;


import cn.elnorix.common.Environment;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.listener.ApplicationContextEventListener;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class FormSynControllerTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    ApplicationContext context;

    /**
     * Collects the column names of TLK_Order<uid>, the table built for the workspace's form
     * Order<uid>; the set is empty if no such table exists.
     */
    private Set<String> columns(DocsWorkspace ws) throws Exception {
        Set<String> cols = new HashSet<>();
        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "");
             ResultSet rs = c.getMetaData().getColumns(null, null, "TLK_Order" + ws.uid, null)) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME"));
            }
        }
        return cols;
    }

    @Test
    void syncCreatesTableThenAddsColumnOfNewField() throws Exception {
        DocsWorkspace ws = new DocsWorkspace();
        ws.syncForms(mvc);
        Set<String> cols = columns(ws);
        // Each data field gets an ITEM_ column beside ID, but the button field must not.
        assertTrue(cols.containsAll(Set.of("ID", "ITEM_TITLE", "ITEM_AMOUNT")), cols::toString);
        assertTrue(!cols.contains("ITEM_CALC"), "a button has no column");

        ws.fields += ",{\"id\":\"f3\",\"name\":\"due\",\"fieldtype\":\"DATE\"}";
        ws.saveForm();
        ws.syncForms(mvc);
        // Adding one DATE field must add exactly one column and keep the existing ones.
        assertEquals(cols.size() + 1, columns(ws).size());
        assertTrue(columns(ws).contains("ITEM_DUE"));
        try (Connection c = DriverManager.getConnection(ws.dbUrl, "sa", "");
             ResultSet rs = c.getMetaData().getTables(null, null, "T_DOCUMENT", null)) {
            // The sync also creates T_DOCUMENT in the application's own database.
            assertTrue(rs.next(), "initTables ran application.sql");
        }
    }

    @Test
    void startWarmsUpApplicationsWhenUrlIndexExists() throws Exception {
        DocsWorkspace ws = new DocsWorkspace();
        File index = new File(Environment.getInstance().getWorkspaceRootPath(), "url.index");
        // The log is deleted first, so its presence afterwards shows that this start wrote it.
        new File(PropertyUtil.getPath(), "initTable.log").delete();
        index.createNewFile();
        try {
            // The listener is called directly with a refresh event for the running context; the
            // index file is removed in the finally so that other tests start without it.
            new ApplicationContextEventListener().onApplicationEvent(new ContextRefreshedEvent(context));
        } finally {
            index.delete();
        }
        assertTrue(columns(ws).contains("ITEM_TITLE"));
        assertTrue(new File(PropertyUtil.getPath(), "initTable.log").exists());
    }

    String status() throws Exception {
        return mvc.perform(get("/api/runtime/synchronization/forms/status")).andReturn().getResponse().getContentAsString();
    }

    @Test
    void statusNamesTheFormThatFailedToSync() throws Exception {
        DocsWorkspace ws = new DocsWorkspace();
        // A second field named title repeats the first field's name; the status must then name
        // this form.
        ws.fields += ",{\"id\":\"f3\",\"name\":\"title\"}";
        ws.saveForm();
        ws.syncForms(mvc);
        assertTrue(status().contains("Order" + ws.uid), status());
    }

    @Test
    void statusReportsFailureForUnknownApplication() throws Exception {
        DocsWorkspace ws = new DocsWorkspace();
        // Deleting the application file after construction leaves the sync request pointing at an
        // application id that has no definition.
        new File(Environment.getInstance().getWorkspaceRootPath(), "application/" + ws.appId + ".json").delete();
        ws.syncForms(mvc);
        assertTrue(status().contains("\"errcode\":500"), status());
    }
}
