package cn.elnorix.runtime.rest.workflow.service;

import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.dynaform.document.model.PureDocument;

import java.util.List;

/**
 * Flow actions on a document. Fixed-flow steps take target node ids as an array; the free-flow
 * variants below take none and route by operator instead.
 */
public interface WorkflowExecuteService {
    // 启动流程
	public  void start(IDocument doc,WebUser user,ParamsTable params,String flowId) throws Exception;
	// 流程提交
	public  void submit(IDocument doc,WebUser user,ParamsTable params,String activityId,String[] nodeId,String operator,String opinion) throws Exception;
	// 流程回退
	public void back(IDocument doc, WebUser user,ParamsTable params,String activityId,String[] nodeId, String opinion, String operator,String recallMode,String startId) throws Exception;
	//撤回
	public void retract(IDocument doc, WebUser user,ParamsTable params,String activityId) throws Exception;
	
	/**
	 * Takes the same arguments as retract, terminate and suspend: document, user, request params
	 * and activity id.
	 */
	public void recovery(IDocument doc, WebUser user,ParamsTable params,String activityId) throws Exception; 
	//终止流程
	public void terminate(IDocument doc, WebUser user,ParamsTable params,String activityId) throws Exception;
	// 挂起
	public void suspend(IDocument doc, WebUser user, ParamsTable params,String activityId) throws Exception ;
	
	// 自由流程 启动流程
	public void startFree(IDocument doc,WebUser user,ParamsTable params,String activityId,String approveType,String opinion) throws Exception;
	// 自由流程 提交流程
	public void submitFree(IDocument doc,WebUser user,ParamsTable params,String activityId,String operator,String signTaskId) throws Exception; 
	
	// 自由流程 回退
	public void backFree(IDocument doc,WebUser user,ParamsTable params,String activityId,String operator,String opinion) throws Exception;
	
	//自由流程 完成
	public void completeFree(IDocument doc,WebUser user,ParamsTable params,String activityId,String opinion) throws Exception;
	/**
	 * 当前审批人弃权 转给指定审批人
	 * @param docId
	 * @param taskId
	 *            任务ID
	 * @param targets
	 *            转给谁
	 * @throws Exception
	 */
	public  IDocument updateAuditor(ParamsTable params, WebUser user, String docId, String taskId, List<String> targets) throws Exception ;
	
	/**
	 * Works on runtime flow and activity ids directly, not on a document; doFlowSupplement below
	 * has the same signature.
	 */
	public String doFlowAssist(String flowRTId, String activityRTID, String opinion, WebUser user) throws Exception;
	/**
	 * 流程加签添加审批人
	 * @param templateId
	 * @param activityRTId
	 * @param targets
	 * @param user
	 * @return
	 * @throws Exception
	 */
	public String addCoAuditor(String templateId, String activityRTId, List<String> targets, WebUser user) throws Exception;

	/**
	 * 催办功能
	 * @param user
	 * @param docId
	 * @param flowId
	 * @param nodeIds
	 * @param remindContent
	 * @throws Exception
	 */
	public PureDocument reminderWorkflow(WebUser user, String docId, String flowId, String[] nodeIds, String remindContent) throws Exception;

	/**
	 * 加减签，流程转交
	 * @param params
	 * @param webUser
	 * @param docId
	 * @param flowId
	 * @param appoval
	 * @return
	 * @throws Exception
	 */
	public IDocument updateApprovers(ParamsTable params, WebUser webUser, String docId, String flowId, List<String> appoval) throws Exception;

	public String doFlowSupplement(String flowRTId, String activityRTID, String opinion, WebUser user) throws Exception;
	
	//待办查询删除流程实例
	public void deleteFlow(String flowInstId, String taskId) throws Exception;
}
