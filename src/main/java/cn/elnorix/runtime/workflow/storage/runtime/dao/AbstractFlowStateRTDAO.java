/*
 * Stores flow instances in T_FLOWSTATERT, with the whole object kept as fastjson text in CONTENT
 * beside copies of DOCID, FLOWID, STATE and LASTMODIFIED that are used for filtering and sorting.
 * Reads rebuild objects from CONTENT alone through JsonRows. The connection must be set before any
 * call.
 */
package cn.elnorix.runtime.workflow.storage.runtime.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.dao.IRuntimeDAO;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import com.alibaba.fastjson.JSON;

/**
 * 流程实例表 T_FLOWSTATERT 的读写 (FlowStateRTDAOAspect 将其镜像到 Redis)
 */
public abstract class AbstractFlowStateRTDAO implements IRuntimeDAO {

    protected WrapConnection connection;

    public WrapConnection getConnection() {
        return connection;
    }

    public void setConnection(WrapConnection connection) {
        this.connection = connection;
    }

    public void create(FlowStateRT vo) throws Exception {
        ConnectionManager.update(connection, "INSERT INTO T_FLOWSTATERT(DOCID,FLOWID,STATE,LASTMODIFIED,CONTENT,ID) VALUES(?,?,?,?,?,?)",
                vo.getDocid(), vo.getFlowid(), vo.getState(), vo.getLastmodified(), JSON.toJSONString(vo), vo.getId());
    }

    public void update(FlowStateRT vo) throws Exception {
        // Rewrites the copied columns together with CONTENT, so queries on DOCID or LASTMODIFIED
        // stay in step with what find returns; the row is matched by ID, which is never changed.
        ConnectionManager.update(connection, "UPDATE T_FLOWSTATERT SET DOCID=?,FLOWID=?,STATE=?,LASTMODIFIED=?,CONTENT=? WHERE ID=?",
                vo.getDocid(), vo.getFlowid(), vo.getState(), vo.getLastmodified(), JSON.toJSONString(vo), vo.getId());
    }

    public void remove(String id) throws Exception {
        ConnectionManager.update(connection, "DELETE FROM T_FLOWSTATERT WHERE ID=?", id);
    }

    public FlowStateRT find(String id) throws Exception {
        return JsonRows.first(JsonRows.query(connection, FlowStateRT.class, "SELECT CONTENT FROM T_FLOWSTATERT WHERE ID=?", id));
    }

    /** 文档最近的流程实例 */
    public FlowStateRT queryFlowStateRTByDocId(String docid) throws Exception {
        // Rows come newest LASTMODIFIED first, so JsonRows.first gets the latest instance: of rows
        // modified at 10 and 20, the one at 20. Rows with equal LASTMODIFIED have no set order.
        return JsonRows.first(JsonRows.query(connection, FlowStateRT.class,
                "SELECT CONTENT FROM T_FLOWSTATERT WHERE DOCID=? ORDER BY LASTMODIFIED DESC", docid));
    }
}
