/*
 * Checks that writes through the workflow DAOs, obtained per application from FlowDAOs, report
 * failure to the caller: creating the same flow-history record or flow-state record twice must
 * throw. DocsWorkspace first sets up the application and its forms through MockMvc, and it
 * supplies the application id and the uid used in record ids.
 */
package cn.elnorix.runtime.excutor.async;

import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.runtime.dynaform.DocsWorkspace;
import cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractFlowStateRTDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractRelationHISDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.DmFlowStateRTDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.DmRelationHISDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.FlowDAOs;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryVO;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** DAO 切面(文档缓存、流程状态、流程历史) 由 Spring 取得的 DAO 调用 */
@SpringBootTest
@AutoConfigureMockMvc
class DaoAspectsTest {

    @Autowired
    MockMvc mvc;

    @Test
    void flowWritesThatFailReachTheCaller() throws Exception {
        DocsWorkspace ws = new DocsWorkspace();
        ws.syncForms(mvc);
        try {
            AbstractRelationHISDAO dao = FlowDAOs.get(DmRelationHISDAO.class, ws.appId);
            FlowHistoryVO his = new FlowHistoryVO();
            his.setId("h" + ws.uid);
            his.setDocid("d" + ws.uid);
            // The first create succeeds, so the second one hits the id already in use, and the
            // exception must come out of create.
            dao.create(his);
            assertThrows(Exception.class, () -> dao.create(his));
            AbstractFlowStateRTDAO states = FlowDAOs.get(DmFlowStateRTDAO.class, ws.appId);
            FlowStateRT state = new FlowStateRT();
            state.setId("s" + ws.uid);
            state.setDocid("d" + ws.uid);
            states.create(state);
            assertThrows(Exception.class, () -> states.create(state));
        } finally {
            // Runs even when an assertion fails, so the session and connection are closed either
            // way.
            PersistenceUtils.closeSessionAndConnection();
        }
    }
}
