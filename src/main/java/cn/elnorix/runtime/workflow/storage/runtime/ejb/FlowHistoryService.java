/*
 * Contract for reading and writing a document's flow transitions and reminder records, both looked
 * up by document id.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import java.util.List;

/**
 * 流程历史与催办历史的存取
 */
public interface FlowHistoryService {

    List<FlowHistoryVO> getFlowHistorysByDocId(String docid) throws Exception;

    void doCreate(FlowHistoryVO his) throws Exception;

    List<FlowReminderHistory> getReminderHistorysByDocId(String docid) throws Exception;

    void doCreateReminder(FlowReminderHistory his) throws Exception;
}
