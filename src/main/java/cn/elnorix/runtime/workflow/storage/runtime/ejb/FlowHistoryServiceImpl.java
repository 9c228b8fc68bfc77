/*
 * Implements the history contract for one application. Each method fetches the DAO for
 * applicationId from FlowDAOs and delegates to it. Before writing, both create methods stamp a
 * fresh random UUID and the application id onto the record, overwriting any id the caller set.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractRelationHISDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.DmRelationHISDAO;
import cn.elnorix.runtime.workflow.storage.runtime.dao.FlowDAOs;

import java.util.List;
import java.util.UUID;

public class FlowHistoryServiceImpl implements FlowHistoryService {

    private final String applicationId;

    public FlowHistoryServiceImpl(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Called anew by each method; whatever FlowDAOs.get returns for the DM class and this
     * application is used through the abstract type.
     */
    private AbstractRelationHISDAO dao() throws Exception {
        return FlowDAOs.get(DmRelationHISDAO.class, applicationId);
    }

    @Override
    public List<FlowHistoryVO> getFlowHistorysByDocId(String docid) throws Exception {
        return dao().queryByDocId(docid);
    }

    @Override
    public void doCreate(FlowHistoryVO his) throws Exception {
        // A new id is assigned on every call, so passing the same object to doCreate twice stores
        // two records with different ids.
        his.setId(UUID.randomUUID().toString());
        his.setApplicationid(applicationId);
        dao().create(his);
    }

    @Override
    public List<FlowReminderHistory> getReminderHistorysByDocId(String docid) throws Exception {
        return dao().queryRemindersByDocId(docid);
    }

    @Override
    public void doCreateReminder(FlowReminderHistory his) throws Exception {
        his.setId(UUID.randomUUID().toString());
        his.setApplicationid(applicationId);
        dao().createReminder(his);
    }
}
