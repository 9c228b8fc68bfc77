/*
 * Stores flow instances for one application by delegating to the DAO from FlowDAOs. Create stamps
 * the application id, and both create and update set lastmodified to the current time before
 * writing.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractFlowStateRTDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.DmFlowStateRTDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.FlowDAOs;

import java.util.Date;

public class FlowRuntimeServiceImpl implements FlowRuntimeService {

    private final String applicationId;

    public FlowRuntimeServiceImpl(String applicationId) {
        this.applicationId = applicationId;
    }

    private AbstractFlowStateRTDAO dao() throws Exception {
        return FlowDAOs.get(DmFlowStateRTDAO.class, applicationId);
    }

    @Override
    public FlowStateRT findFlowStateRT(String id) throws Exception {
        // A null id returns null at once, without fetching the DAO.
        return id == null ? null : dao().find(id);
    }

    @Override
    public void doCreate(FlowStateRT state) throws Exception {
        state.setApplicationid(applicationId);
        state.setLastmodified(new Date());
        dao().create(state);
    }

    @Override
    public void doUpdate(FlowStateRT state) throws Exception {
        // Unlike doCreate, this leaves applicationid as the caller set it.
        state.setLastmodified(new Date());
        dao().update(state);
    }
}
