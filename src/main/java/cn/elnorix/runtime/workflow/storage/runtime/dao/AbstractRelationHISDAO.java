/*
 * Stores flow history steps in T_RELATIONHIS and reminder records in T_FLOW_REMINDER_HISTORY. Each
 * row keeps the full object as fastjson text in CONTENT beside copied key columns used for
 * filtering, and reads rebuild objects from CONTENT only. The connection must be set, as
 * FlowDAOs.get does, before any call.
 */
package cn.elnorix.runtime.workflow.storage.runtime.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.dao.IRuntimeDAO;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryVO;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowReminderHistory;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 流程历史表 T_RELATIONHIS 与催办历史表 T_FLOW_REMINDER_HISTORY 的读写 (RelationHISDAOAspect 缓存其对象)
 */
public abstract class AbstractRelationHISDAO implements IRuntimeDAO {

    protected WrapConnection connection;

    public WrapConnection getConnection() {
        return connection;
    }

    public void setConnection(WrapConnection connection) {
        this.connection = connection;
    }

    public void create(ValueObject vo) throws Exception {
        // Any ValueObject that is not a FlowHistoryVO fails here with ClassCastException before
        // any SQL runs.
        FlowHistoryVO his = (FlowHistoryVO) vo;
        // SEQ is not written, so the order that the queries sort by comes from the table itself.
        ConnectionManager.update(connection, "INSERT INTO T_RELATIONHIS(DOCID,FLOWSTATERTID,PROCESSTIME,CONTENT,ID) VALUES(?,?,?,?,?)",
                his.getDocid(), his.getFlowstatertid(), his.getProcessTime(), JSON.toJSONString(his), his.getId());
    }

    public void update(ValueObject vo) throws Exception {
        FlowHistoryVO his = (FlowHistoryVO) vo;
        ConnectionManager.update(connection, "UPDATE T_RELATIONHIS SET DOCID=?,FLOWSTATERTID=?,PROCESSTIME=?,CONTENT=? WHERE ID=?",
                his.getDocid(), his.getFlowstatertid(), his.getProcessTime(), JSON.toJSONString(his), his.getId());
    }

    public void remove(String id) throws Exception {
        ConnectionManager.update(connection, "DELETE FROM T_RELATIONHIS WHERE ID=?", id);
    }

    /**
     * Clears only the document's flow history; its reminder rows in T_FLOW_REMINDER_HISTORY stay.
     */
    public void removeByDocument(String docid) throws Exception {
        ConnectionManager.update(connection, "DELETE FROM T_RELATIONHIS WHERE DOCID=?", docid);
    }

    public ValueObject find(String id) throws Exception {
        return JsonRows.first(JsonRows.query(connection, FlowHistoryVO.class, "SELECT CONTENT FROM T_RELATIONHIS WHERE ID=?", id));
    }

    /** 文档的流程历史, 按发生先后 */
    public List<FlowHistoryVO> queryByDocId(String docid) throws Exception {
        // The table's SEQ, not PROCESSTIME, sets the order, so two steps with the same process
        // time still come back in a fixed order.
        return JsonRows.query(connection, FlowHistoryVO.class, "SELECT CONTENT FROM T_RELATIONHIS WHERE DOCID=? ORDER BY SEQ", docid);
    }

    public void createReminder(FlowReminderHistory vo) throws Exception {
        // Reminders are only appended and read here; this class has no update or removal for them.
        ConnectionManager.update(connection, "INSERT INTO T_FLOW_REMINDER_HISTORY(DOCID,PROCESSTIME,CONTENT,ID) VALUES(?,?,?,?)",
                vo.getDocid(), vo.getProcessTime(), JSON.toJSONString(vo), vo.getId());
    }

    public List<FlowReminderHistory> queryRemindersByDocId(String docid) throws Exception {
        return JsonRows.query(connection, FlowReminderHistory.class,
                "SELECT CONTENT FROM T_FLOW_REMINDER_HISTORY WHERE DOCID=? ORDER BY SEQ", docid);
    }
}
