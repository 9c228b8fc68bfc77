/*
 * Declares the read-side workflow queries. Each returns a fastjson JSONObject except remindPanels,
 * which returns a list of NodeRT. Most methods locate a flow by document id, some with a flow id
 * as well, and several also take the requesting WebUser or a session id.
 */
package cn.elnorix.runtime.rest.workflow.service;

import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.NodeRT;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface WorkflowQueryService {

	public JSONObject queryWorkflow(String flowId, String docId) throws Exception;

	/**
	 * This is the only method here that takes the loaded IDocument instead of a document id, plus
	 * a ParamsTable of form values.
	 */
	public JSONObject submissionPanels(String sessionId, IDocument doc, WebUser user, String flowId, String currentUserId, ParamsTable form) throws Exception;
	
	public JSONObject backPanels(String sessionId, String docId, WebUser user) throws Exception;

	public JSONObject taskInfo(String docId, WebUser user, String flowId) throws Exception;

	public JSONObject taskNum(String docId, WebUser user, String flowId) throws Exception;

	public JSONObject getNodeRT(String docId, String activityId, String nodeId) throws Exception;

	public JSONObject getAllActor(WebUser user, ParamsTable paramsTable, String docId, String activityId, String flowId, String nodeId) throws Exception;

	public List<NodeRT> remindPanels(String sessionId, WebUser user, String docId) throws Exception;

}
