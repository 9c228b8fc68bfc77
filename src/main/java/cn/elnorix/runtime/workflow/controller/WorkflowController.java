/*
 * Exposes workflow actions on documents over REST. The read-only calls cover instance state,
 * history, the flow chart and reminders. Panel calls return what a client shows before it acts,
 * and action calls perform initiate, submit, back, jump, retract, suspend, resume, terminate,
 * remind, free-flow and auditor-addition steps. Body-carrying handlers parse the JSON with
 * JsonPath, rebuild the working Document from its "$.document" node through prepareDocument, copy
 * optional fields such as attitude, signature and flow id into the request's ParamsTable, then
 * delegate to WorkflowRunTimeService and wrap its result in success("ok", ...). Submit-style
 * handlers validate the main form, then delete or save each flagged sub-document before the
 * service call, and answer 4001 with ErrorMessage lists when checks fail. Handlers without a body
 * load the stored document by id, and the two user pickers filter, sort and page their candidates
 * in memory.
 */
package cn.elnorix.runtime.workflow.controller;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.MyProfileHelper;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.authtime.user.service.UserProcess;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.ErrorMessage;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.data.DataPackage;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.data.tree.UserNode;
import cn.elnorix.common.exception.OBPMValidateException;
import cn.elnorix.common.model.workflow.BillDefiVO;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.common.util.cache.MemoryCacheUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.workflow.definition.service.BillDefiDesignTimeService;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.common.utils.Pager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;
import cn.elnorix.runtime.workflow.engine.StateMachine;
import cn.elnorix.runtime.workflow.engine.StateMachineHelper;
import cn.elnorix.runtime.workflow.service.WorkflowRunTimeService;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryService;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryVO;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowReminderHistory;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeService;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.NodeRT;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.synefen.saas.core.exceptions.SaasBadException;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Both base paths map to every handler, so applicationId is always available as a path variable
 * whichever prefix the client uses, and every response is produced as UTF-8 JSON.
 */
@Api(tags = "工作流执行模块")
@Component
@RequestMapping(path = {"/api/runtime/{applicationId}","/api/authtime/{applicationId}"}, produces = {"application/json;charset=UTF-8"})
public class WorkflowController extends AbstractRuntimeController {

	// Injected runtime service that most handlers end with; a few handlers instead build
	// DocumentProcess, flow history or flow runtime services themselves from applicationId.
	@Autowired
	private WorkflowRunTimeService workflowService;

	// 查询流程实例状态
	@GetMapping(value = "/workflows/{instanceId}/states")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = " 获取流程状态", notes = " 获取流程状态")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "instanceId", value = "流程实例id", required = true, paramType = "path", dataType = "string") })
	public Resource queryWorkflow(@PathVariable String applicationId, 
								  @PathVariable String instanceId) throws Exception {

		// The instance id is passed through unchecked; whatever JSON object the service builds for
		// it becomes the data of the ok response.
		JSONObject result = workflowService.queryWorkflow(applicationId, instanceId);
		// success wraps the service object as the response data under the message "ok"; the same
		// wrapping ends every successful handler below.
		return success("ok", result);

	}

	// 获取文档的流程历史
	@GetMapping(value = "/documents/{docId}/workflows/flowhistorys")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程历史", notes = "获取文档的流程历史")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string")})
	public Resource getHistorys(@PathVariable String applicationId, 
							    @PathVariable String docId,
								@RequestParam(required = false) String content) throws Exception {

		// Starts as an empty list, so a search term that matches nothing gives an empty array in
		// the response rather than null.
		Collection<FlowHistoryVO> result = new ArrayList<>();
		List<FlowHistoryVO> flowhiss = workflowService.getHistorys(applicationId, docId);
		// Only a non-blank search term filters; with no term the list from the service is returned
		// as it is.
		if (!StringUtil.isBlank(content)) {
			// Lowercasing the term once here, and each field below, makes the match
			// case-insensitive: a term "REV" becomes "rev" and matches a start node named "Manager
			// Review" once that is lowercased to "manager review".
			content = content.toLowerCase();
			for (FlowHistoryVO his : flowhiss) {
				// A history is kept if any of the five fields contains the term. The || chain
				// stops at the first hit, so later fields are read only when earlier ones miss,
				// and each field that is read is lowercased directly and so must be non-null.
				if (his.getStartNodeName().toLowerCase().contains(content)
						|| his.getTargetNodeName().toLowerCase().contains(content)
						|| his.getAuditorName().toLowerCase().contains(content)
						|| his.getAgentAuditorName().toLowerCase().contains(content)
						|| his.getAttitude().toLowerCase().contains(content)) {
					// Matches are added in the order the service returned the histories, so
					// filtering never reorders them.
					result.add(his);
				}
			}
		} else {
			// Without a term the service's own list object is returned, not a copy.
			result = flowhiss;
		}
		return success("ok", result);

	}

	// 获取文档的流程图
	@GetMapping(value = "/documents/{docId}/workflows/{instanceId}/flowchart")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程图", notes = "获取文档的流程图")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "instanceId", value = "流程实例id", required = true, paramType = "path", dataType = "string") })
	public Resource getWorkflowChart(@PathVariable String applicationId, @PathVariable String docId,
			@PathVariable String instanceId) throws Exception {

		// Chart data for the document and instance comes entirely from the service; the controller
		// adds nothing to it.
		JSONObject result = workflowService.getWorkflowChart(applicationId, docId, instanceId);
		return success("ok", result);

	}

	// 发起流程
	@PostMapping("/documents/{docid}/workflows/initiate")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "发起流程", notes = "发起流程")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
		@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
		@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource initiate(@PathVariable String applicationId,
							 @PathVariable String docid,
							 @RequestBody String content) throws Exception {

		// With DEFAULT_PATH_LEAF_TO_NULL, reading a missing leaf key such as "$.nextId" yields
		// null instead of throwing PathNotFoundException, so optional body fields may be left out.
		// The same setup is repeated in every handler that reads fields from the body.
		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		// The body is parsed once here for the scalar fields; the document itself is built
		// separately by prepareDocument from the same raw text.
		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		// Builds the working Document from the body's "$.document" node and hands it the request
		// ParamsTable.
		Document doc = prepareDocument(content, applicationId, "$.document", params);

		// Any of these three may be null when its key is absent from the body; none of them is
		// checked before the service call.
		String flowId = parse.read("$.flowId");
		String nextId = parse.read("$.nextId");
		String actId = parse.read("$.actId");

		// The argument order is actId before nextId, the reverse of the order in which they were
		// read, so keep that order when changing either side.
		String result = workflowService.initiate(getParams(), getUser(), doc, flowId, actId, nextId, applicationId);

		return success("ok", result);

	}

	// 获取文档的流程催办历史
	@GetMapping(value = "/documents/{docId}/workflows/remind-historys")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程催办历史", notes = "获取文档的流程催办历史")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string") })
	public Resource getRemindHistorys(@PathVariable String applicationId, @PathVariable String docId)
			throws Exception {

		// Reminder history is looked up by document id alone; no instance id is involved.
		List<FlowReminderHistory> result = workflowService.getRemindHistorys(applicationId, docId);
		return success("ok", result);

	}

	// 获取文档的流程提交面板
	@PostMapping(value = "/documents/{docId}/panels/submission")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程提交面板", notes = "获取文档的流程提交面板")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource submissionPanels(@PathVariable String applicationId, 
									 @PathVariable String docId,
									 @RequestBody String content) throws Exception {

		ParamsTable params = getParams();
		// Same document building as initiate; the panel is computed for this rebuilt document, not
		// for the stored one.
		Document doc = prepareDocument(content, applicationId, "$.document", params);
		// This call passes params, the same table that was handed to prepareDocument, ahead of the
		// user.
		JSONObject result = workflowService.submissionPanels(applicationId, doc, params, getUser());

		return success("ok", result);
	}

	// 获取文档的流程发起面板
	@PostMapping(value = "/documents/{docid}/panels/initiate")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程发起面板", notes = "获取文档的流程发起面板")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource initiatePanels(@PathVariable String applicationId, 
			     				   @PathVariable String docid,
			     				   @RequestBody String content) throws Exception {

		ParamsTable params = getParams();
		// Same document building as the submission panel.
		Document doc = prepareDocument(content, applicationId, "$.document", params);
		// The service takes the user before the parameters here, and gets a fresh getParams()
		// result rather than the local params given to prepareDocument.
		JSONArray result = workflowService.initiatePanels(applicationId, doc, getUser(), getParams());

		return success("ok", result);

	}

	// 提交流程
	@PutMapping(value = "/documents/{docId}/workflows/submit")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "提交流程", notes = "提交流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体内容", required = true, paramType = "body", dataType = "string")})
	public Resource submitWorkflow(@PathVariable String applicationId,
								   @PathVariable String docId,
                                   @RequestBody String content) throws Exception {

		// Same leaf-to-null configuration as initiate, so every optional field read below is null
		// when absent.
		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

        DocumentContext parse = JsonPath.parse(content, configuration);
        ParamsTable params = getParams();

        Document doc = null;

        // Everything from building the document to the service call runs inside this try, so any
        // exception, including one from prepareDocument or the state guard below, becomes a 4001
        // flow-check error response instead of propagating.
        try {
        		
        		doc = prepareDocument(content, applicationId, "$.document", params);

            String flowId = parse.read("$.flowId");
            String currentNodeId = parse.read("$.currentNodeId");
		// The list of target node ids the user chose; it is checked below before anything is
		// written into params.
		List<String> nextNodeIds = parse.read("$.nextNodeIds");
		// The value may arrive as a JSON boolean or a string. Converting it with toString turns
		// both true and "true" into "true" for the comparison below, and an absent key stays null.
		String isMoreCurrentNode = parse.read("$.isMoreCurrentNode") == null ? null : parse.read("$.isMoreCurrentNode").toString();
            // The signature is read from the "signatureJson" key but stored in params as
            // "_signature".
            String signature = parse.read("$.signatureJson");

            // A missing or empty target list ends the request here with 4001, before params change
            // or any sub-document is written.
            if (nextNodeIds == null || nextNodeIds.isEmpty()) {
            	return error(4001, "请选择审批节点!", null);
            }
            // A blank signature neither adds nor overwrites the "_signature" parameter.
            if (!StringUtil.isBlank(signature)) {
                params.setParameter("_signature", signature);
            }
            String attitude = parse.read("$.attitude");
            // attitude is stored in params here and is also passed as its own argument to the
            // service call.
            if (!StringUtil.isBlank(attitude)) {
                params.setParameter("attitude", attitude);
            }
            // The file list is copied as the raw parsed list, and only when the key is present.
            List<Object> fileList = parse.read("$.fileList");
            if (fileList != null) {
                params.setParameter("fileList", fileList);
            }
			// An absent or blank value leaves the parameter unset. Only the exact string "true"
			// sets it to true, so "TRUE" or "1" set it to false.
			if(!StringUtil.isBlank(isMoreCurrentNode)) {
				if (isMoreCurrentNode.equals("true")) {
					params.setParameter("isMoreCurrentNode", true);
				} else {
					params.setParameter("isMoreCurrentNode", false);
				}
			}
            // _flowid is set on every submit, to null when the body has no flowId.
            params.setParameter("_flowid", flowId);
       
            // Each entry must carry both "nodeid" and "userids", because both are dereferenced
            // below without a null check.
            List<Map<String, String>> submitTo = parse.read("$.submitTo");
            if (submitTo != null && !submitTo.isEmpty()) {
            	List<JSONObject> submitToList = new ArrayList<>();
            	for (Map<String, String> map : submitTo) {
					JSONObject json = new JSONObject();
					json.put("nodeid", map.get("nodeid").toString());
					// isToPerson is stored as the string "true", not as a boolean.
					json.put("isToPerson", "true");
					String userIdStr = map.get("userids");
					// Worked example: "u1;u2;u3" becomes "u1','u2','u3" here and
					// "['u1','u2','u3']" on the next line, so userids holds a quoted-list string
					// rather than a JSON array.
					String newUserIdStr = userIdStr.replaceAll(";", "','");
					String userIds = "['" + newUserIdStr + "']";
					json.put("userids", userIds);
					submitToList.add(json);
				}
            	
            	// ArrayList.toString joins each JSONObject's JSON text inside brackets, so the
            	// service receives one string holding an object per entry, such as
            	// [{"nodeid":"n1","isToPerson":"true","userids":"['u1','u2']"}].
            	params.setParameter("submitTo", submitToList.toString());
            }
            
            // The circulator ids arrive as one semicolon-separated string.
            String circulatorInfoStr = parse.read("$.circulatorInfo");
            if (!StringUtil.isBlank(circulatorInfoStr)) {
                List<String> circulatorInfo = new ArrayList<>();
                // Worked example: "a;b" splits into ["a","b"] and becomes
                // {"circulator":["a","b"]}. The one-element list then prints as
                // [{"circulator":["a","b"]}], which is stored under "_circulatorInfo".
                String[] userIds = circulatorInfoStr.split(";");
                JSONObject json = new JSONObject();
                json.put("circulator", userIds);
                circulatorInfo.add(json.toString());
                params.setParameter("_circulatorInfo", circulatorInfo.toString());
            }
            
            // The path has no "$." prefix, and JsonPath reads it as a root-level key. Any JSON
            // type is reduced to its string form, and only non-blank results are stored.
            String subFlowApprover = parse.read("subFlowApprover") == null ? null : parse.read("subFlowApprover").toString();
            if(!StringUtil.isBlank(subFlowApprover)) {
            		params.setParameter("_subFlowApproverInfo", subFlowApprover);
            }

            // A document without a workflow state cannot be submitted. The exception thrown here
            // is caught below and reported as a 4001 flow-check error.
            if (doc.getState() == null) {
            	throw new SaasBadException("无效文档数据,doc.getState审批数据不应该为空");
            }
            
            // When the state is not temporary, the current user must hold a runtime node whose id
            // equals currentNodeId. A null node or a different id means the user can no longer act
            // on this node, so a repeated submit is refused before validation or any write.
            if (!doc.getState().isTemp()) { //当前用户收否有权限
                NodeRT nodert = StateMachine.getCurrUserNodeRT(doc, getUser(), currentNodeId);
                if (nodert == null || !nodert.getNodeid().equals(currentNodeId)) {
                    return error(4001, "审批人已经没有审批权限，请勿重复提交", null);
                }
            }
            
            // The service takes the targets as an array; the list was already checked to be
            // non-empty.
            String[] nextNodeIdsArray = nextNodeIds.toArray(new String[0]);

            // The user is fetched once and used for both main-form validation and the service
            // call.
            IUser webUser = getUser();
            // This collection only decides whether sub-document processing runs; the loop itself
            // walks getSubDocuments.
            Collection<Document> subDocuments = doc.getFrontSubDocuments();
            // The main form is validated before any sub-document is touched, so a failing main
            // form leaves stored sub-documents unchanged.
            Collection<ErrorMessage> errors = validateDocument(params, doc, applicationId, webUser);
            if (errors.isEmpty()) {
               DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
                if (subDocuments != null) {
                    // Iterating a copy lets removeSubDocument shrink the parent's own list inside
                    // the loop without breaking the iteration.
                    List<Document> copySubDocuments = new ArrayList<>();
                    copySubDocuments.addAll(doc.getSubDocuments());
                    for (Document document : copySubDocuments) {
                        //如果子表单标识为删除，执行删除操作
                        if (document.isDelete()) {
                            // A deleted sub-document is removed both from storage and from the
                            // parent in memory, so the recalculation below no longer sees it.
                            dProcess.doRemove(document.getId());
                            doc.removeSubDocument(document.getId());
                        } else if (document.isEdit()) {
                            // The first edited sub-document that fails validation ends the
                            // request; sub-documents earlier in the loop have already been removed
                            // or saved by then.
                            Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, getUser());
                            if (!subErrors.isEmpty()) {
                                return error(4001, "子表单校验不通过", subErrors);
                            }
                            document.setVersions(-1);
                            // Edited sub-documents are saved immediately, before the workflow step
                            // runs; sub-documents flagged neither delete nor edit are left as they
                            // are.
                            dProcess.doCreateOrUpdate(document, getUser());
                        }
                    }
                    // The parent is recalculated after the sub-document changes and the variable
                    // is replaced, so the service works on the recalculated document; this runs
                    // only when front sub-documents exist.
                    doc = doc.getForm().recalculateDocument(doc, params, getUser());
                }
                
                // The targets, current node and attitude travel as arguments, while signature,
                // files, submitTo and circulators reach the service only through params.
                String result = workflowService.submitWorkflow(params, doc, applicationId, webUser, currentNodeId,
                        attitude, nextNodeIdsArray);

                return success("ok", result);
            }
            // Reached only when the main form produced validation messages; nothing has been
            // written at this point.
            return error(4001, "表单校验不通过", errors);

        } catch (Exception e) {
            // Message selection: validation exceptions supply their own message, oversized ITEM_
            // columns get a message naming the field, and anything else uses the raw exception
            // message, which may be null.
            String message = "";
            if (e instanceof OBPMValidateException) {
                message = ((OBPMValidateException) e).getValidateMessage();
            } else {
                // The phrase check is case-insensitive, but "ITEM_" must appear in upper case.
                if (e.getMessage() != null && e.getMessage().toLowerCase().indexOf("data too long for column") > -1
                        && e.getMessage().indexOf("ITEM_") > -1) {
                    // Worked example: for "Data too long for column 'ITEM_TITLE' at row 1", index
                    // points at ITEM_ and off at the closing quote after it, so fieldName is
                    // "ITEM_TITLE" and the message names that field as too long.
                    int index = e.getMessage().indexOf("ITEM_");
                    int off = e.getMessage().lastIndexOf("'");
                    String fieldName = e.getMessage().substring(index, off);
                    message = new StringBuffer().append(fieldName).append("字段过长！").toString();
                } else {
                    message = e.getMessage();
                }
            }

            // The single message carries code 40001 and an empty field name, since the failure is
            // not tied to one form input.
            Collection<ErrorMessage> errmsgs = new ArrayList<>();
            ErrorMessage msg = new ErrorMessage();
            msg.setErrcode(40001);
            msg.setErrmsg(message);
            msg.setField("");
            errmsgs.add(msg);
            // The stack trace goes to standard error in addition to the response.
            e.printStackTrace();
            // Every caught failure gets the same outer code 4001; only errmsg tells them apart.
            return error(4001, "流程校验不通过", errmsgs);
        }

	}

	// 获取文档的流程回退面板
	@PostMapping(value = "/documents/{docId}/panels/back")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程回退面板", notes = "获取文档的流程回退面板")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource backPanels(@PathVariable String applicationId, 
							   @PathVariable String docId,
							   @RequestBody String content) throws Exception {

		ParamsTable params = getParams();
		// Same document building as the other panels.
		Document doc = prepareDocument(content, applicationId, "$.document", params);
		// params here only feeds prepareDocument; the service receives just the document and the
		// user.
		JSONObject result = workflowService.backPanels(applicationId, doc, getUser());

		return success("ok", result);

	}

	// 获取文档的流程回退面板
	@PostMapping(value = "/documents/{docId}/panels/jump")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取文档的流程回退面板", notes = "获取文档的流程回退面板")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource jumpPanels(@PathVariable String applicationId,
							   @PathVariable String docId,
							   @RequestBody String content) throws Exception {

		ParamsTable params = getParams();
		Document doc = prepareDocument(content, applicationId, "$.document", params);
		// Same inputs as the back panel, but the panel comes from the service's jumpPanels.
		JSONObject result = workflowService.jumpPanels(applicationId, doc, getUser());

		return success("ok", result);

	}

	// 回退流程
	@PutMapping(value = "/documents/{docid}/workflows/back")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "回退流程", notes = "回退流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体内容", required = true, paramType = "body", dataType = "string")})
	public Resource backWorkflow(@PathVariable String applicationId, @PathVariable String docid,
			@RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		Document doc = prepareDocument(content, applicationId, "$.document", params);

		
		// The current node id goes straight to the service; unlike submit, no permission check or
		// state guard runs in this handler.
		String currentNodeId = parse.read("$.currentNodeId");
		
		String flowId = parse.read("$.flowId");

		String attitude = parse.read("$.attitude");
		if (!StringUtil.isBlank(attitude)) {
			params.setParameter("attitude", attitude);
		}
		
		// nextNodeIds must be present: a missing key reads as null and toArray then throws, while
		// an empty list passes through as an empty array.
		List<String> nextNodeIds = parse.read("$.nextNodeIds");
		String[] nextNodeIdsArray = nextNodeIds.toArray(new String[0]);
		
        String signature = parse.read("$.signatureJson");
        if (!StringUtil.isBlank(signature)) {
            params.setParameter("_signature", signature);
        }
		
		// _flowid is always set, to null when the body has no flowId.
		params.setParameter("_flowid", flowId);
		
        // The main form is not validated on back. Only sub-documents flagged as edited are
        // validated, and those flagged as deleted are removed.
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        if (subDocuments != null) {
            DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
            List<Document> copySubDocuments = new ArrayList<>();
            // Copied so that removeSubDocument can run inside the loop.
            copySubDocuments.addAll(doc.getSubDocuments());
            for (Document document : copySubDocuments) {
                //如果子表单标识为删除，执行删除操作
                if (document.isDelete()) {
                    dProcess.doRemove(document.getId());
                    doc.removeSubDocument(document.getId());
                } else if (document.isEdit()) {
                    Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, getUser());
                    if (!subErrors.isEmpty()) {
                        return error(4001, "子表单校验不通过", subErrors);
                    }
                    document.setVersions(-1);
                    dProcess.doCreateOrUpdate(document, getUser());
                }
            }
        }
		
		// The service gets the document as it stands after the sub-document changes; unlike
		// submit, no recalculation of the parent happens first.
		String result = workflowService.backWorkflow(getUser(), applicationId, doc, params, currentNodeId,
				nextNodeIdsArray, attitude);

		return success("ok", result);

	}

	// 回退流程历史节点指定历史用户
	@PutMapping(value = "/documents/{docid}/workflows/jump")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "回退流程历史节点指定历史用户", notes = "回退流程历史节点指定历史用户")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体内容", required = true, paramType = "body", dataType = "string") })
	public Resource jumpWorkflow(@PathVariable String applicationId, @PathVariable String docid,
			@RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		Document doc = prepareDocument(content, applicationId, "$.document", params);
		
		// The fields read here mirror backWorkflow; the only jump-specific input is jumpToPerson
		// below.
		String currentNodeId = parse.read("$.currentNodeId");

		String flowId = parse.read("$.flowId");

		String attitude = parse.read("$.attitude");
		if (!StringUtil.isBlank(attitude)) {
			params.setParameter("attitude", attitude);
		}
		
		List<String> nextNodeIds = parse.read("$.nextNodeIds");
		String[] nextNodeIdsArray = nextNodeIds.toArray(new String[0]);
		
        String signature = parse.read("$.signatureJson");
        if (!StringUtil.isBlank(signature)) {
            params.setParameter("_signature", signature);
        }
        
        // Entries have the same shape as submitTo and likewise need both nodeid and userids.
        List<Map<String, String>> jumpTo = parse.read("$.jumpToPerson");
        if (jumpTo != null && !jumpTo.isEmpty()) {
        	List<JSONObject> jumpToList = new ArrayList<>();
        	for (Map<String, String> map : jumpTo) {
				JSONObject json = new JSONObject();
				json.put("nodeid", map.get("nodeid").toString());
				json.put("isToPerson", "true");
				String userIdStr = map.get("userids");
				// Unlike submit, userids is not wrapped in brackets: "u1;u2" is stored as
				// "u1','u2".
				String newUserIdStr = userIdStr.replaceAll(";", "','");
				json.put("userids", newUserIdStr);
				jumpToList.add(json);
			}
        	
        	// Serialized the same way as submitTo, but under "jumpToPerson".
        	params.setParameter("jumpToPerson", jumpToList.toString());
        }
        
		params.setParameter("_flowid", flowId);
		
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        if (subDocuments != null) {
            DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
            List<Document> copySubDocuments = new ArrayList<>();
            copySubDocuments.addAll(doc.getSubDocuments());
            for (Document document : copySubDocuments) {
                //如果子表单标识为删除，执行删除操作
                if (document.isDelete()) {
                    dProcess.doRemove(document.getId());
                    doc.removeSubDocument(document.getId());
                } else if (document.isEdit()) {
                    Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, getUser());
                    if (!subErrors.isEmpty()) {
                        return error(4001, "子表单校验不通过", subErrors);
                    }
                    document.setVersions(-1);
                    dProcess.doCreateOrUpdate(document, getUser());
                }
            }
        }
		
		// The jump reaches the service through backWorkflow with the same arguments a back would
		// pass; the jumpToPerson parameter is what carries the chosen nodes and users.
		String result = workflowService.backWorkflow(getUser(), applicationId, doc, params, currentNodeId,
				nextNodeIdsArray, attitude);

		return success("ok", result);

	}

	// 撤回流程
	@PutMapping("/documents/{docid}/workflows/retracement")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "撤回流程", notes = "撤回流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string") })
	public Resource retracementWorkflow(@PathVariable String applicationId, 
										@PathVariable String docid) throws Exception {

		// No body is read. The stored document is loaded by id and handed to the service without
		// validation or sub-document handling.
		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
		IDocument doc = dProcess.doView(docid);

		// The request parameters and the user come first here, and the document comes before
		// applicationId.
		String result = workflowService.retracementWorkflow(getParams(), getUser(), doc, applicationId);

		return success("ok", result);
	}

	// 挂起流程
	@PutMapping("/documents/{docid}/workflows/suspend")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "挂起流程", notes = "挂起流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string") })
	public Resource suspendWorkflow(@PathVariable String applicationId, 
									@PathVariable String docid) throws Exception {

		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
		// Same load-by-id pattern as retract.
		IDocument doc = dProcess.doView(docid);

		// This service call takes applicationId before the document, unlike retract.
		String result = workflowService.suspendWorkflow(getParams(), getUser(), applicationId, doc);

		return success("ok", result);
	}

	// 恢复流程
	@PutMapping("/documents/{docid}/workflows/recovery")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "恢复流程", notes = "恢复流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string") })
	public Resource recoveryWorkflow(@PathVariable String applicationId, 
									 @PathVariable String docid) throws Exception {

		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
		// Same load-by-id pattern as suspend, with the same argument order for the service.
		IDocument doc = dProcess.doView(docid);

		String result = workflowService.recoveryWorkflow(getParams(), getUser(), applicationId, doc);

		return success("ok", result);
	}

	// 终止流程
	@PutMapping("/documents/{docid}/workflows/termination")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "终止流程", notes = "终止流程")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "attitude", value = "意见", required = false, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "signature", value = "签名", required = false, paramType = "query", dataType = "string") })
	public Resource terminateWorkflow(@PathVariable String applicationId, 
								      @PathVariable String docid,
								      @RequestParam(required = false) String attitude, 
								      @RequestParam(required = false) String signature)
			throws Exception {

		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
		// doView's result is held as Document here rather than IDocument.
		Document doc = dProcess.doView(docid);

		// attitude and signature come from query parameters and go to the service as arguments,
		// not through params, and either may be null.
		String result = workflowService.terminateWorkflow(getParams(), getUser(), applicationId, attitude, signature,
				doc);

		return success("ok", result);

	}

	// 流程催办
	@PutMapping("/documents/{docid}/workflows/remind")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "流程催办", notes = "流程催办")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource reminderWorkflow(@PathVariable String applicationId,
									 @PathVariable String docid,
									 @RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		// The reminder text is read from the "attitude" key.
		String reminderContent = parse.read("$.attitude");

		List<String> nodertIds = parse.read("$.nodertIds");
		// nodertIds must be present: a missing key reads as null and toArray throws, while an
		// empty list reaches the check below.
		String[] nodertIdsArray = nodertIds.toArray(new String[0]);

		// An empty selection is refused with 4001 before the service is called.
		if (nodertIdsArray.length == 0) {
			return error(4001, "请选择催办节点!", null);
		}
		
        String signature = parse.read("$.signatureJson");

		// The service receives the document id rather than a loaded document, and the signature as
		// an argument rather than through params.
		String result = workflowService.reminderWorkflow(getUser(), applicationId, docid, nodertIdsArray,
				reminderContent, signature);

		return success("ok", result);
	}

	// 自由流程提交
	@PutMapping("/documents/{docid}/freeflows/submit")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "自由流程提交", notes = "自由流程提交")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource submitFreeFlows(@PathVariable String docid, 
									@PathVariable String applicationId,
									@RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		Document doc = prepareDocument(content, applicationId, "$.document", params);

		String nextUserId = parse.read("$.nextUserId");
		// A free-flow submit needs a target user. A blank nextUserId is refused before validation
		// or any write, with an empty error list.
		if (StringUtil.isBlank(nextUserId)) {
			return error(4001, "{*[cn.elnorix.runtime.workflow.choose_specify_auditor]*}", new ArrayList<>());
		}

		String attitude = parse.read("$.attitude");
		if (!StringUtil.isBlank(attitude)) {
			params.setParameter("attitude", attitude);
		}

        String signature = parse.read("$.signatureJson");
        if (!StringUtil.isBlank(signature)) {
            params.setParameter("_signature", signature);
        }

        IUser webUser = getUser();
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        // Same order as the standard submit: main-form validation first, then sub-document deletes
        // and saves, then recalculation, then the service call. There is no node permission check
        // on this path.
        Collection<ErrorMessage> errors = validateDocument(params, doc, applicationId, webUser);
        if (errors.isEmpty()) {
            DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
            if (subDocuments != null) {
                List<Document> copySubDocuments = new ArrayList<>();
                copySubDocuments.addAll(doc.getSubDocuments());
                for (Document document : copySubDocuments) {
                    //如果子表单标识为删除，执行删除操作
                    if (document.isDelete()) {
                        dProcess.doRemove(document.getId());
                        doc.removeSubDocument(document.getId());
                    } else if (document.isEdit()) {
                        Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, getUser());
                        if (!subErrors.isEmpty()) {
                            return error(4001, "子表单校验不通过", subErrors);
                        }
                        document.setVersions(-1);
                        dProcess.doCreateOrUpdate(document, getUser());
                    }
                }
                // As in the standard submit, recalculation runs only when front sub-documents
                // exist.
                doc = doc.getForm().recalculateDocument(doc, params, getUser());
            }

            // attitude reaches the service both through params and as an argument.
            String result = workflowService.submitFreeFlows(doc, webUser, params, applicationId, attitude, nextUserId);

            return success("ok", result);
        }
        return error(4001, "表单校验不通过", errors);
    }

	// 自由流程回退
	@PutMapping("/documents/{docid}/freeflows/back")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "自由流程回退", notes = "自由流程回退")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource backFreeFlows(@PathVariable String docid, 
								  @PathVariable String applicationId,
								  @RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);

		ParamsTable params = getParams();
		Document doc = prepareDocument(content, applicationId, "$.document", params);

		// nextUserId is not checked here and may reach the service as null.
		String nextUserId = parse.read("$.nextUserId");

		String attitude = parse.read("$.attitude");
		if (!StringUtil.isBlank(attitude)) {
			params.setParameter("attitude", attitude);
		}

        String signature = parse.read("$.signatureJson");
        if (!StringUtil.isBlank(signature)) {
            params.setParameter("_signature", signature);
        }

        IUser webUser = getUser();
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        // The main form is validated before any sub-document write, as in the free-flow submit.
        Collection<ErrorMessage> errors = validateDocument(params, doc, applicationId, webUser);
        if (errors.isEmpty()) {
            DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
            if (subDocuments != null) {
                List<Document> copySubDocuments = new ArrayList<>();
                copySubDocuments.addAll(doc.getSubDocuments());
                for (Document document : copySubDocuments) {
                    //如果子表单标识为删除，执行删除操作
                    if (document.isDelete()) {
                        dProcess.doRemove(document.getId());
                        doc.removeSubDocument(document.getId());
                    } else if (document.isEdit()) {
                        Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, getUser());
                        if (!subErrors.isEmpty()) {
                            return error(4001, "子表单校验不通过", subErrors);
                        }
                        document.setVersions(-1);
                        dProcess.doCreateOrUpdate(document, getUser());
                    }
                }
            }
            // The service is called with the document as left by the sub-document loop, with no
            // recalculation, and with getUser() rather than webUser.
            String result = workflowService.backFreeFlows(doc, getUser(), params, applicationId, attitude, nextUserId);
            return success("ok", result);
        }
        return error(4001, "表单校验不通过", errors);
    }

	// 自由流程发起
	@PostMapping("/documents/{docid}/freeflows/initiate")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "自由流程发起", notes = "自由流程发起")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource initiateFreeFlows(@PathVariable String docid, 
									  @PathVariable String applicationId,
									  @RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);

		// This handler reads its fields directly and does not call prepareDocument.
		String nextUserId = parse.read("$.nextUserId");

		// attitude is only passed as an argument here; it is not put into params.
		String attitude = parse.read("$.attitude");
		// "$.document.items" must be present, because a null map fails at entrySet below. Its keys
		// are looked up with findItem, and its values are set as they were parsed.
		Map<String, Object> items = parse.read("$.document.items");

		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);

		// A document held in the user's private cache space under docid takes precedence; the
		// stored one is loaded only when the cache has none.
		Document doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docid, getUser());
		if (doc == null) {
			doc = dProcess.doView(docid);
		}
		for (Map.Entry<String, Object> entry : items.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			Item item = doc.findItem(key);
			// An unknown key aborts the request with an exception naming the key. Values already
			// set for earlier keys stay on the in-memory document, and the service is never
			// called.
			if (item == null) {
				throw new Exception(key + " 值不存在");
			}
			item.setValue(value);
		}

		// Uses a fresh getParams(), since no local table was built in this handler.
		String result = workflowService.initiateFreeFlows(doc, getUser(), getParams(), applicationId, attitude,
				nextUserId);

		return success("ok", result);
	}

	// 自由流程结束
	@PutMapping("/documents/{docid}/freeflows/complete")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "自由流程结束", notes = "自由流程结束")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource completeFreeFlows(@PathVariable String docid,
									  @PathVariable String applicationId,
									  @RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		// Builds the document like the other body handlers; no validation or sub-document
		// processing runs before completion.
		Document doc = prepareDocument(content, applicationId, "$.document", params);

		String attitude = parse.read("$.attitude");
		if (!StringUtil.isBlank(attitude)) {
			params.setParameter("attitude", attitude);
		}

        String signature = parse.read("$.signatureJson");
        if (!StringUtil.isBlank(signature)) {
            params.setParameter("_signature", signature);
        }

		// attitude reaches the service both through params and as an argument.
		String result = workflowService.completeFreeFlows(doc, getUser(), params, applicationId, attitude);

		return success("ok", result);
	}

	// 更新流程节点审批人
	@PutMapping("/documents/{docid}/workflows/approvers")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "更新流程节点审批人", notes = "更新流程节点审批人")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "docid", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string") })
	public Resource updateApprovers(@PathVariable String docid, 
									@PathVariable String applicationId,
									@RequestBody String content) throws Exception {

		Configuration configuration = Configuration.defaultConfiguration();
		configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);

		DocumentContext parse = JsonPath.parse(content, configuration);
		ParamsTable params = getParams();
		// The list is stored raw and is null when the key is absent; the service reads it from
		// params.
		List<String> auditorList = parse.read("$.auditorList");
		params.setParameter("auditorList", auditorList);
		DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
		// The stored document is used; the body carries only the auditor list.
		Document doc = dProcess.doView(docid);

		String result = workflowService.updateApprovers(params, getUser(), applicationId, doc);

		return success("ok", result);
	}

	// 自由流程模式回退获取历史处理人
	@GetMapping(value = "/workflows/{instanceId}/hisActorsFreeFlow")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "自由流程模式回退获取历史处理人", notes = "自由流程模式回退获取历史处理人")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "instanceId", value = "流程实例id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string") })
	public Resource getHisActorsFreeFlow(@PathVariable String applicationId, @PathVariable String instanceId)
			throws Exception {

		// The caller's id is used to leave the caller out of the returned actors.
		String _userId = getUser().getId();

		UserProcess userProcess = AuthTimeServiceManager.userRuntimeService();
		// These history and runtime services are built per request for the application rather than
		// injected.
		FlowHistoryService hisProcess = new FlowHistoryServiceImpl(applicationId);
		FlowRuntimeService runtimeService = new FlowRuntimeServiceImpl(applicationId);

		// The instance is looked up only to get its document id; histories are then read for that
		// whole document.
		FlowStateRT instance = runtimeService.findFlowStateRT(instanceId);
		Collection<FlowHistoryVO> list = hisProcess.getFlowHistorysByDocId(instance.getDocid());

		Map<String, UserVO> userMap = new HashMap<String, UserVO>();
		// Distinct auditors are collected once each and the caller is skipped: auditors [A, me, A,
		// B] lead to one lookup for A and one for B.
		for (FlowHistoryVO his : list) {
			String userId = his.getAuditorId();
			if (_userId.equals(userId)) {
				continue;
			}
			if (!userMap.containsKey(userId)) {
				UserVO userVO = userProcess.doView(userId);
				userMap.put(userId, userVO);
			}
		}

		Collection<UserNode> userList = new ArrayList<UserNode>();
		// The result follows HashMap key order, not history order.
		for (String key : userMap.keySet()) {

			// Each UserVO is wrapped as a WebUser because buildProfile takes a WebUser and returns
			// the UserNode sent to the client.
			WebUser webUser = new WebUser(userMap.get(key));
			UserNode u = MyProfileHelper.buildProfile(webUser);
			userList.add(u);
		}

		return success("ok", userList);

	}

	// 获取流程指定审批人用户选择框列表
	@GetMapping("/documents/{docId}/workflows/{flowId}/selectApprovers")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取流程指定审批人用户选择框列表", notes = "获取流程指定审批人用户选择框列表")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "flowId", value = "流程id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "nodeId", value = "节点id", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "type", value = "类型", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "selectId", value = "选择id", required = false, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "pageSize", value = "每页显示数据数", required = false, paramType = "query", dataType = "string", defaultValue = "10"),
			@ApiImplicitParam(name = "pageNum", value = "当前页", required = false, paramType = "query", dataType = "string", defaultValue = "1") })
	public Resource doSelectByFlow(@PathVariable String applicationId, 
								   @PathVariable String docId,
								   @PathVariable String flowId,
							       @RequestParam String nodeId, 
							       @RequestParam String type, 
							       @RequestParam(required = false) String selectId,
							       @RequestParam(required = false, defaultValue = "10") String pageSize,
							       @RequestParam(required = false, defaultValue = "1") String pageNum) throws Exception {

		// type must parse as an integer, or Integer.valueOf throws NumberFormatException; request
		// is the field inherited from the base controller.
		List<UserVO> users = StateMachineHelper.getPrincipalList(docId, getUser(), nodeId, request, flowId,
				Integer.valueOf(type), selectId);
		List<UserNode> result = new ArrayList<UserNode>();
		for (UserVO userVO : users) {
			// Only users whose status is 1 are offered; all others are dropped before sorting and
			// paging.
			if (userVO.getStatus() == 1) {
				UserNode u = MyProfileHelper.buildProfileUser(userVO);
				result.add(u);
			}
		}

		// Sorting happens before paging, so page boundaries follow order number across all
		// matching users.
		result = sort(result);

		// pageSize and pageNum arrive as strings defaulting to "10" and "1"; non-numeric values
		// throw.
		int newPageSzie = Integer.valueOf(pageSize);
		int newPageNum = Integer.valueOf(pageNum);

		// The whole filtered and sorted list is paged in memory; only the requested page goes into
		// datas.
		Pager<UserNode> pager = Pager.create(result, newPageSzie);
		List<UserNode> datas = pager.getPagedList(newPageNum);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("datas", datas);
		// pageCount is whatever the Pager computes for this list and page size.
		map.put("pageCount", pager.getPageCount());
		map.put("linesPerPage", newPageSzie);
		// rowCount is the total after filtering, not the page length: 23 active users with
		// pageSize 10 give rowCount 23 on every page.
		map.put("rowCount", result.size());
		map.put("pageNum", newPageNum);

		return success("ok", map);
	}

	// 获取流程定义列表
	@GetMapping("/workflows/defi")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取流程定义列表", notes = "获取流程定义列表")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "pageSize", value = "每页显示数据数", required = false, paramType = "query", dataType = "string", defaultValue = "10"),
			@ApiImplicitParam(name = "pageNum", value = "当前页", required = false, paramType = "query", dataType = "string", defaultValue = "1") })
	public Resource getFlowDefs(@PathVariable String applicationId, 
							    @RequestParam String type,
							    @RequestParam(required = false, defaultValue = "10") String pageSize,
							    @RequestParam(required = false, defaultValue = "1") String pageNum)
			throws Exception {

		BillDefiDesignTimeService billDefiService = DesignTimeServiceManager.billDefiDesignTimeService();

		int newPageSzie = Integer.valueOf(pageSize);
		int newPageNum = Integer.valueOf(pageNum);

		// The query runs with an empty second argument and the requested page, so the service
		// pages the definitions rather than this controller.
		DataPackage<BillDefiVO> dpks = billDefiService.query(applicationId, "", newPageNum, newPageSzie);

		Map<String, Object> map = new HashMap<String, Object>();
		List<JSONObject> list = new ArrayList<JSONObject>();

		// Only the id, name and subject of each definition are exposed.
		for (BillDefiVO def : dpks.datas) {
			JSONObject obj = new JSONObject();
			obj.put("id", def.getId());
			obj.put("name", def.getName());
			obj.put("subject", def.getSubject());
			list.add(obj);
		}

		map.put("datas", list);
		map.put("pageCount", dpks.getPageCount());
		// linesPerPage and rowCount come from the returned package, while pageNum echoes the
		// request.
		map.put("linesPerPage", dpks.linesPerPage);
		map.put("rowCount", dpks.rowCount);
		map.put("pageNum", newPageNum);

		return success("ok", map);
	}

	// 获取流程指定抄送人用户选择框列表
	@GetMapping("/documents/{docId}/workflows/{flowId}/selectCirculators")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "获取流程指定抄送人用户选择框列表", notes = "获取流程指定抄送人用户选择框列表")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "flowId", value = "流程id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "nodeId", value = "节点id", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "type", value = "类型", required = true, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "selectId", value = "选择id", required = false, paramType = "query", dataType = "string"),
			@ApiImplicitParam(name = "pageSize", value = "每页显示数据数", required = false, paramType = "query", dataType = "string", defaultValue = "10"),
			@ApiImplicitParam(name = "pageNum", value = "当前页", required = false, paramType = "query", dataType = "string", defaultValue = "1") })
	public Resource doSelectCirculatorByFlow(@PathVariable String applicationId, 
										     @PathVariable String docId,
										     @PathVariable String flowId, 
										     @RequestParam String nodeId, 
											 @RequestParam String type, 
											 @RequestParam(required = false) String selectId,
											 @RequestParam(required = false, defaultValue = "10") String pageSize,
											 @RequestParam(required = false, defaultValue = "1") String pageNum) throws Exception {

		// Same filtering, sorting and paging as the approver picker, fed by the circulator list
		// instead.
		Collection<UserVO> users = StateMachineHelper.getCirculatorList(docId, getUser(), nodeId, request, flowId,
				Integer.valueOf(type), selectId);

		List<UserNode> result = new ArrayList<UserNode>();
		for (UserVO userVO : users) {
			if (userVO.getStatus() == 1) {
				UserNode u = MyProfileHelper.buildProfileUser(userVO);
				result.add(u);
			}
		}

		result = sort(result);

		int newPageSzie = Integer.valueOf(pageSize);
		int newPageNum = Integer.valueOf(pageNum);

		Pager<UserNode> pager = Pager.create(result, newPageSzie);
		List<UserNode> datas = pager.getPagedList(newPageNum);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("datas", datas);
		map.put("pageCount", pager.getPageCount());
		map.put("linesPerPage", newPageSzie);
		map.put("rowCount", result.size());
		map.put("pageNum", newPageNum);

		return success("ok", map);
	}

	// 添加/补签意见
	@PutMapping(value = "/workflows/{instanceId}/supplement")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "添加/补签意见", notes = "添加/补签意见")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "instanceId", value = "流程实例id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "comments", value = "补签意见", required = true, paramType = "query", dataType = "string") })
	public Resource doFlowSupplement(@PathVariable String applicationId, 
									 @PathVariable String instanceId,
									 @RequestParam String comments) throws Exception {

		// comments arrives as a required query parameter; the instance id and user go with it to
		// the service.
		String result = workflowService.doFlowSupplement(applicationId, instanceId, comments, getUser());

		return success("ok", result);
	}

	// 流程协办
	@PutMapping(value = "/workflows/{instanceId}/assist")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "流程协办", notes = "流程协办")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "instanceId", value = "流程实例id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "attitude", value = "协办意见", required = true, paramType = "query", dataType = "string") })
	public Resource doFlowAssist(@PathVariable String applicationId,
							     @PathVariable String instanceId,
							     @RequestParam String attitude) throws Exception {

		// attitude is a required query parameter here, not a body field.
		String result = workflowService.doFlowAssist(applicationId, instanceId, attitude, getUser());

		return success("ok", result);
	}

	// 流程协办加签
	@PutMapping("/documents/{docId}/workflows/assist/addition")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "流程协办加签", notes = "流程协办加签")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "userIds", value = "请求包体(用户id集合)", required = true, paramType = "body", dataType = "string") })
	public Resource addCoAuditor(@PathVariable String applicationId,
		   					     @PathVariable String docId,
		   					     @RequestBody String userIds) throws Exception {

		// The body must be a bare JSON array of user ids, such as ["u1","u2"]; any other JSON
		// shape fails when it is assigned to the list.
		List<String> idList = JsonPath.parse(userIds).json();

		String result = workflowService.addCoAuditor(applicationId, docId, idList, getUser());

		return success("ok", result);
	}

	// 流程加签审批人
	@PutMapping("/documents/{docId}/workflows/approver/addition")
	@ResponseStatus(HttpStatus.OK)
	@ApiOperation(value = "流程协办加签", notes = "流程协办加签")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
			@ApiImplicitParam(name = "userIds", value = "请求包体(用户id集合)", required = true, paramType = "body", dataType = "string") })
	public Resource addAuditor(@PathVariable String applicationId, 
							   @PathVariable String docId,
							   @RequestBody String userIds) throws Exception {

		// Same body format as the co-auditor addition.
		List<String> idList = JsonPath.parse(userIds).json();

		// Delegates to addAuditor rather than addCoAuditor; the rest of the handler is the same.
		String result = workflowService.addAuditor(applicationId, docId, idList, getUser());

		return success("ok", result);
	}

	// Turns form validation messages into ErrorMessage objects. An empty result means the document
	// may proceed, and null is never returned.
	private Collection<ErrorMessage> validateDocument(ParamsTable params, Document doc, String applicationId,
			IUser webUser) throws Exception {
		Collection<ErrorMessage> errmsgs = new ArrayList<ErrorMessage>();
		// The domain is set on the document before any early return, so even skipped validation
		// leaves it set.
		doc.setDomainid(getDomain());

		String _flowType = params.getParameterAsString("_flowType");

		// A true isWithoutValidate parameter skips validation entirely and yields an empty list.
		boolean isWithoutValidate = params.getParameterAsBoolean("isWithoutValidate");
		if (isWithoutValidate) {
			return errmsgs;
		}

		// "retracement" is treated the same as flow type "85".
		if ("retracement".equals(_flowType)) {
			_flowType = "85";
		}

		DocumentProcess proxy = RunTimeServiceManager.documentProcess(applicationId);
		// && binds tighter than ||, so this reads as "flow type is 85, or isDocSaveUser".
		// isDocSaveUser is evaluated only when the type is not "85", and validation runs if either
		// holds.
		if (_flowType != null && _flowType.equals("85") || proxy.isDocSaveUser(doc, params, webUser)) {
			Collection<ValidateMessage> errors = proxy.doValidate(doc, params, webUser);
			// A null or empty result from doValidate produces no messages.
			if (errors != null && errors.size() > 0) {
				Iterator<ValidateMessage> iter = errors.iterator();
				while (iter.hasNext()) {
					ValidateMessage err = iter.next();
					ErrorMessage msg = new ErrorMessage();

					// Each message gets code 40001 and keeps the field name of the failing item.
					msg.setErrcode(40001);
					msg.setErrmsg(err.getErrmessage());

					msg.setField(err.getFieldname());
					errmsgs.add(msg);
				}

			}
		}
		// Callers test isEmpty on this result to decide between proceeding and answering 4001.
		return errmsgs;
	}

	// Sorts the given list in place and returns the same list: order numbers 3, 1, 2 come out as
	// 1, 2, 3.
	private List<UserNode> sort(List<UserNode> list) {

		Collections.sort(list, new Comparator<UserNode>() {

			// Collections.sort is stable, so users with equal order numbers keep the order they
			// had before sorting.
			public int compare(UserNode o1, UserNode o2) {
				// 向上排序
				if (o1.getOrderByNo() > o2.getOrderByNo()) {
					return 1;
				} else if (o1.getOrderByNo() == o2.getOrderByNo()) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		// Returning the same list lets callers reassign their variable, as the pickers do, without
		// any copy being made.
		return list;
	}

}
