/*
 * Declares two workflow history lookups: the history records for a document and current user, and
 * a File chosen by flow, instance and activity ids.
 */
package cn.elnorix.runtime.rest.workflow.service;

import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryVO;

import java.io.File;
import java.util.List;

public interface WorkflowHistoryService {

	public List<FlowHistoryVO> getHistorys(String docId, String currentUserId) throws Exception;

	public File getFlowPhoto(String flowId, String instanceId, String activityRTId) throws Exception;

}
