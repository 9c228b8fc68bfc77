/*
 * Runs flow instances (FlowStateRT) for documents. Each operation loads the instance through find,
 * state or running and locates the caller's node with userNode. It then builds target NodeRTs from
 * the BillDefiVO definition or from the history and hands them to move. move records one history
 * row per leaving and arriving node pair and updates the live node list; save then stores the
 * instance and the document. Instances from newState stay temporary until the first save creates
 * them. History rows are written as moves happen, before save, and later operations read them back
 * through instanceHistorys.
 */
package cn.elnorix.runtime.workflow.service;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.exception.OBPMValidateException;
import cn.elnorix.common.model.workflow.BillDefiVO;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.notice.LanxinMode;
import cn.elnorix.runtime.workflow.engine.StateMachine;
import cn.elnorix.runtime.workflow.engine.StateMachineHelper;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryService;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowHistoryVO;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowReminderHistory;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.NodeRT;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.NodeRT.ActorRT;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 流程运行: 发起, 提交, 回退/跳转, 撤回, 挂起/恢复, 终止, 催办, 自由流程, 审批人变更, 协办与补签
 */
@Service
public class WorkflowRunTimeService {

    /**
     * Each code is stored as the document's last flow operation and on every history row.
     * isForward counts only initiate and submit as forward moves, and the back, jump and
     * supplement lookups depend on that.
     */
    public static final String OP_INITIATE = "initiate", OP_SUBMIT = "submit", OP_BACK = "back", OP_RETRACT = "retract",
            OP_SUSPEND = "suspend", OP_RECOVER = "recover", OP_TERMINATE = "terminate", OP_COMPLETE = "complete",
            OP_ASSIST = "assist", OP_SUPPLEMENT = "supplement";

    /**
     * Serves as the free-flow instance's flow name and as the name of every free node.
     */
    private static final String FREE_FLOW_NAME = "自由流程";

    // ---------- 查询 ----------

    public JSONObject queryWorkflow(String applicationId, String instanceId) throws Exception {
        // find fails on an unknown id; fastjson turns the whole instance into a JSONObject.
        return (JSONObject) JSON.toJSON(find(applicationId, instanceId));
    }

    public List<FlowHistoryVO> getHistorys(String applicationId, String docId) throws Exception {
        // Returns rows for all of the document's instances; instanceHistorys narrows them to one
        // instance.
        return history(applicationId).getFlowHistorysByDocId(docId);
    }

    public List<FlowReminderHistory> getRemindHistorys(String applicationId, String docId) throws Exception {
        return history(applicationId).getReminderHistorysByDocId(docId);
    }

    /** 流程图: 定义的节点(标出当前的与已经过的)与路径 */
    public JSONObject getWorkflowChart(String applicationId, String docId, String instanceId) throws Exception {
        FlowStateRT state = find(applicationId, instanceId);
        // Both ends of every row count as visited, including suspend, assist and similar rows
        // whose start and target are the same node.
        List<String> visited = new ArrayList<>();
        for (FlowHistoryVO his : instanceHistorys(applicationId, state)) {
            visited.add(his.getStartNodeId());
            visited.add(his.getTargetNodeId());
        }
        JSONObject chart = new JSONObject();
        chart.put("instanceId", instanceId);
        chart.put("flowId", state.getFlowid());
        chart.put("flowName", state.getFlowname());
        chart.put("state", state.getState());
        JSONArray nodes = new JSONArray();
        // Free flows have no definition, so their chart carries an empty nodes array and no paths.
        if (!state.isFreeFlow()) {
            BillDefiVO flow = flow(state.getFlowid());
            for (BillDefiVO.Node node : flow.getNodes()) {
                JSONObject obj = new JSONObject();
                obj.put("id", node.getId());
                obj.put("name", node.getName());
                obj.put("type", node.getType());
                // A node is current when a live NodeRT exists for it, and done only when visited
                // but not current. A node re-entered after a back therefore shows as current.
                boolean current = state.findNodeRTByNodeId(node.getId()) != null;
                obj.put("current", current);
                obj.put("done", visited.contains(node.getId()) && !current);
                nodes.add(obj);
            }
            chart.put("paths", flow.getPaths());
        }
        chart.put("nodes", nodes);
        return chart;
    }

    // ---------- 面板 ----------

    /** 应用的各流程及其开始节点之后可选的节点 */
    public JSONArray initiatePanels(String applicationId, Document doc, IUser user, ParamsTable params) throws Exception {
        JSONArray result = new JSONArray();
        // Flows without a start node are still listed, with an empty nextNodes array.
        for (BillDefiVO flow : DesignTimeServiceManager.billDefiDesignTimeService().list(applicationId, null)) {
            BillDefiVO.Node start = flow.findStartNode();
            JSONObject obj = new JSONObject();
            obj.put("flowId", flow.getId());
            obj.put("flowName", flow.getName());
            obj.put("subject", flow.getSubject());
            obj.put("nextNodes", start == null ? new JSONArray() : nextNodePanels(flow, start.getId()));
            result.add(obj);
        }
        return result;
    }

    public JSONObject submissionPanels(String applicationId, Document doc, ParamsTable params, IUser user) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // running rejects suspended or ended instances, and userNode fails unless the user is a
        // pending approver. currentNodeId picks among several such nodes.
        NodeRT current = userNode(state, user, params.getParameterAsString("currentNodeId"));
        JSONObject result = panel(state, current);
        // True when parallel branches keep more than one node live, whoever holds them.
        result.put("isMoreCurrentNode", state.getNodes().size() > 1);
        result.put("nextNodes", nextNodePanels(flow(state.getFlowid()), current.getNodeid()));
        return result;
    }

    /** 回退面板: 把流程送到当前节点的上一节点 */
    public JSONObject backPanels(String applicationId, Document doc, IUser user) throws Exception {
        return passedPanel(applicationId, doc, user, true);
    }

    /** 跳转面板: 本实例经过的所有节点及其处理人 */
    public JSONObject jumpPanels(String applicationId, Document doc, IUser user) throws Exception {
        return passedPanel(applicationId, doc, user, false);
    }

    /**
     * Shared by back and jump. With lastOnly it keeps just the node that last submitted into the
     * user's current node; otherwise it keeps every node the instance was ever submitted from,
     * except the current one.
     */
    private JSONObject passedPanel(String applicationId, Document doc, IUser user, boolean lastOnly) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        NodeRT current = userNode(state, user, null);
        List<FlowHistoryVO> historys = instanceHistorys(applicationId, state);
        String previous = null;
        for (FlowHistoryVO his : historys) {
            // Later rows overwrite previous, so the latest forward move into the current node
            // decides. With rows A→B and B→C and the user at C, previous is B; a back row from C
            // is not forward and doesn't count.
            if (isForward(his) && his.getTargetNodeId().equals(current.getNodeid())) {
                previous = his.getStartNodeId();
            }
        }
        JSONArray nodes = new JSONArray();
        // forwardMoves yields nodes in first-passage order, each with its latest forward row.
        for (FlowHistoryVO his : forwardMoves(historys).values()) {
            String nodeId = his.getStartNodeId();
            if (!nodeId.equals(current.getNodeid()) && (!lastOnly || nodeId.equals(previous))) {
                JSONObject obj = new JSONObject();
                obj.put("id", nodeId);
                obj.put("name", his.getStartNodeName());
                // Only the person who last submitted from that node is offered, not the node's
                // defined approvers.
                obj.put("actors", Collections.singletonList(user(his.getAuditorId(), his.getAuditorName())));
                nodes.add(obj);
            }
        }
        JSONObject result = panel(state, current);
        result.put("nodes", nodes);
        return result;
    }

    /**
     * Fields common to the submission, back and jump panels.
     */
    private JSONObject panel(FlowStateRT state, NodeRT current) {
        JSONObject result = new JSONObject();
        result.put("instanceId", state.getId());
        result.put("flowId", state.getFlowid());
        result.put("flowName", state.getFlowname());
        result.put("currentNodeId", current.getNodeid());
        result.put("currentNodeName", current.getName());
        return result;
    }

    private JSONArray nextNodePanels(BillDefiVO flow, String nodeId) throws Exception {
        JSONArray result = new JSONArray();
        for (BillDefiVO.Node node : flow.findNextNodes(nodeId)) {
            JSONObject obj = new JSONObject();
            obj.put("id", node.getId());
            obj.put("name", node.getName());
            obj.put("type", node.getType());
            // ALL expands users, departments and roles without a filter. Each candidate list is
            // therefore everyone the node definition names, without duplicates.
            obj.put("approvers", users(StateMachineHelper.getUsers(node.getApprovers(), StateMachineHelper.ALL, null)));
            obj.put("circulators", users(StateMachineHelper.getUsers(node.getCirculators(), StateMachineHelper.ALL, null)));
            result.add(obj);
        }
        return result;
    }

    // ---------- 流转 ----------

    /** 发起流程: 从开始节点提交到 nextId(为空时到开始节点之后的所有节点) */
    public String initiate(ParamsTable params, IUser user, Document doc, String flowId, String actId, String nextId,
            String applicationId) throws Exception {
        BillDefiVO flow = flow(flowId);
        BillDefiVO.Node start = flow.findStartNode();
        // Checked before newState, so a flow without a start node creates nothing.
        if (start == null) {
            throw new OBPMValidateException("流程没有开始节点");
        }
        List<String> nextIds = new ArrayList<>();
        // nextIds starts as every successor of the start node, in definition order, and a given
        // nextId narrows it to that one. A nextId that isn't a successor empties the list, and
        // forwardTargets then rejects it.
        for (BillDefiVO.Node node : flow.findNextNodes(start.getId())) {
            nextIds.add(node.getId());
        }
        if (!StringUtil.isBlank(nextId)) {
            nextIds.retainAll(Collections.singletonList(nextId));
        }
        // Fails when the document already has a running or suspended instance; otherwise returns
        // an unsaved temporary instance.
        FlowStateRT state = newState(applicationId, doc, user, flow.getId(), flow.getName());
        // A start NodeRT with the initiator as approver gives move a node to leave, so the first
        // history rows begin at the start node.
        NodeRT from = newNodeRT(start.getId(), start.getName(), lookup(Collections.singletonList(user.getId())), null);
        state.getNodes().add(from);
        // The arguments are built before move runs, so an unknown user or an invalid node fails
        // before any history row is written.
        move(applicationId, doc, state, Collections.singletonList(from), forwardTargets(flow, from, nextIds, params), user,
                OP_INITIATE, params.getParameterAsString("attitude"));
        return save(applicationId, doc, state, user);
    }

    public String submitWorkflow(ParamsTable params, Document doc, String applicationId, IUser user, String currentNodeId,
            String attitude, String[] nextNodeIds) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // nextNodeIds must be non-null, and each entry must be a direct successor of the user's
        // node in the definition.
        NodeRT from = userNode(state, user, currentNodeId);
        move(applicationId, doc, state, Collections.singletonList(from),
                forwardTargets(flow(state.getFlowid()), from, Arrays.asList(nextNodeIds), params), user, OP_SUBMIT, attitude);
        return save(applicationId, doc, state, user);
    }

    /** 批量审批的一步: 从用户的当前节点提交到其后的第一个节点 */
    public String approve(ParamsTable params, Document doc, String applicationId, IUser user, String attitude) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        NodeRT from = userNode(state, user, null);
        BillDefiVO flow = flow(state.getFlowid());
        // Takes the first successor in definition order; submitTo in params can still name its
        // approvers.
        List<BillDefiVO.Node> next = flow.findNextNodes(from.getNodeid());
        if (next.isEmpty()) {
            throw new OBPMValidateException("节点之后没有可提交的节点");
        }
        move(applicationId, doc, state, Collections.singletonList(from),
                forwardTargets(flow, from, Collections.singletonList(next.get(0).getId()), params), user, OP_SUBMIT, attitude);
        return save(applicationId, doc, state, user);
    }

    /** 回退或跳转到本实例经过的节点, 交给当时的处理人(或 jumpToPerson 指定的人) */
    public String backWorkflow(IUser user, String applicationId, Document doc, ParamsTable params, String currentNodeId,
            String[] nextNodeIds, String attitude) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        NodeRT from = userNode(state, user, currentNodeId);
        // Keyed by the node a forward move started from, so only nodes the flow was once submitted
        // from can be targets. Each value is that node's latest such move.
        Map<String, FlowHistoryVO> passed = forwardMoves(instanceHistorys(applicationId, state));
        // jumpToPerson names people per node. Nodes it omits go back to whoever last submitted
        // from them.
        Map<String, List<String>> chosen = chosenUsers(params.getParameterAsString("jumpToPerson"));
        List<NodeRT> targets = new ArrayList<>();
        for (String nodeId : nextNodeIds) {
            FlowHistoryVO his = passed.get(nodeId);
            // Rejects nodes the flow was never submitted from, and also the user's own current
            // node.
            if (his == null || nodeId.equals(from.getNodeid())) {
                throw new OBPMValidateException("只能回退到流程已经过的节点");
            }
            List<String> actors = chosen.containsKey(nodeId) ? chosen.get(nodeId) : Collections.singletonList(his.getAuditorId());
            // The name comes from history. Circulators are null, so none are set on the new node.
            targets.add(newNodeRT(nodeId, his.getStartNodeName(), lookup(actors), null));
        }
        move(applicationId, doc, state, Collections.singletonList(from), targets, user, OP_BACK, attitude);
        return save(applicationId, doc, state, user);
    }

    /** 撤回: 最近一次的提交人在下一节点处理之前把流程取回 */
    public String retracementWorkflow(ParamsTable params, IUser user, IDocument doc, String applicationId) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // Every move sets lastAuditorId and a retract clears it, so only the latest mover can
        // retract, and only once.
        if (!user.getId().equals(state.getLastAuditorId())) {
            throw new OBPMValidateException("只有最近一次的提交人才能撤回");
        }
        // Any processed actor on any live node blocks the retract, including an assistant who
        // already gave an opinion through doFlowAssist.
        for (NodeRT nodeRT : state.getNodes()) {
            for (ActorRT actor : nodeRT.getActors()) {
                if (actor.isProcessed()) {
                    throw new OBPMValidateException("流程已被处理, 不能撤回");
                }
            }
        }
        // Goes back to lastNodeId, the node the latest move left (the last one when it left
        // several), with the retracting user as its only approver.
        NodeRT back = newNodeRT(state.getLastNodeId(), state.getLastNodeName(), lookup(Collections.singletonList(user.getId())), null);
        // A copy is passed because move removes each leaving node from state.getNodes() while it
        // loops over froms. Every live node leaves.
        move(applicationId, doc, state, new ArrayList<>(state.getNodes()), Collections.singletonList(back), user, OP_RETRACT,
                params.getParameterAsString("attitude"));
        state.setLastAuditorId(null);
        return save(applicationId, doc, state, user);
    }

    public String suspendWorkflow(ParamsTable params, IUser user, String applicationId, IDocument doc) throws Exception {
        // running accepts only a running instance, so a suspended or ended one can't be suspended.
        return changeState(applicationId, doc, running(applicationId, doc), user, FlowStateRT.SUSPENDED, OP_SUSPEND, null);
    }

    public String recoveryWorkflow(ParamsTable params, IUser user, String applicationId, IDocument doc) throws Exception {
        // Uses state rather than running, because running rejects suspended instances.
        FlowStateRT state = state(applicationId, doc);
        if (state.getState() != FlowStateRT.SUSPENDED) {
            throw new OBPMValidateException("流程未挂起");
        }
        return changeState(applicationId, doc, state, user, FlowStateRT.RUNNING, OP_RECOVER, null);
    }

    public String terminateWorkflow(ParamsTable params, IUser user, String applicationId, String attitude, String signature,
            Document doc) throws Exception {
        FlowStateRT state = state(applicationId, doc);
        // Running and suspended instances can both be terminated.
        if (state.getState() != FlowStateRT.RUNNING && state.getState() != FlowStateRT.SUSPENDED) {
            throw new OBPMValidateException("流程已结束");
        }
        return changeState(applicationId, doc, state, user, FlowStateRT.TERMINATED, OP_TERMINATE, attitude);
    }

    private String changeState(String applicationId, IDocument doc, FlowStateRT state, IUser user, int newState, String op,
            String attitude) throws Exception {
        ((Document) doc).setLastFlowOperation(op);
        // Writes one row per live node, with start and target both that node and its arrival time
        // as the action time. lastAuditorId is left unchanged, since move is not used.
        for (NodeRT nodeRT : state.getNodes()) {
            record(applicationId, state, nodeRT.getNodeid(), nodeRT.getName(), nodeRT.getNodeid(), nodeRT.getName(),
                    nodeRT.getArrivetime(), user, op, attitude);
        }
        state.setState(newState);
        // A terminated instance loses its live nodes, so nobody keeps pending work; a suspended
        // one keeps them for recovery.
        if (newState == FlowStateRT.TERMINATED) {
            state.getNodes().clear();
        }
        return save(applicationId, doc, state, user);
    }

    /** 催办所选当前节点上尚未处理的人 */
    public String reminderWorkflow(IUser user, String applicationId, String docId, String[] nodertIds, String content,
            String signature) throws Exception {
        Document doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
        FlowStateRT state = running(applicationId, doc);
        List<String> chosen = Arrays.asList(nodertIds);
        List<String> nodeNames = new ArrayList<>();
        List<String> receivers = new ArrayList<>();
        for (NodeRT nodeRT : state.getNodes()) {
            // nodertIds are NodeRT ids, the random UUIDs from newNodeRT, not definition node ids.
            if (chosen.contains(nodeRT.getId())) {
                nodeNames.add(nodeRT.getName());
                for (ActorRT actor : nodeRT.getActors()) {
                    // Only unprocessed actors whose user still exists are reminded, approvers and
                    // assistants alike.
                    UserVO responsible = actor.isProcessed() ? null
                            : AuthTimeServiceManager.userRuntimeService().doView(actor.getActorid());
                    if (responsible != null) {
                        // The send result isn't checked; the actor is listed as a receiver either
                        // way.
                        new LanxinMode().send(state.getFlowname() + "催办: " + nodeRT.getName(), 0, content,
                                new WebUser(responsible), doc, user);
                        receivers.add(actor.getName());
                    }
                }
            }
        }
        // Checked after the loop. When no node matched, nothing was sent, so failing here leaves
        // no side effect.
        if (nodeNames.isEmpty()) {
            throw new OBPMValidateException("请选择催办节点!");
        }
        FlowReminderHistory his = new FlowReminderHistory();
        his.setDocid(docId);
        his.setFlowstatertid(state.getId());
        his.setNodeNames(String.join(",", nodeNames));
        his.setReceiverNames(String.join(",", receivers));
        his.setContent(content);
        his.setReminderId(user.getId());
        his.setReminderName(user.getName());
        his.setProcessTime(new Date());
        // Only a reminder record is written; the instance is neither changed nor saved.
        history(applicationId).doCreateReminder(his);
        return JSON.toJSONString(his);
    }

    // ---------- 自由流程: 一个节点, 由处理人指定下一处理人 ----------

    public String initiateFreeFlows(Document doc, IUser user, ParamsTable params, String applicationId, String attitude,
            String nextUserId) throws Exception {
        // FREE_FLOW serves as the flow id and as the node id of every free node.
        FlowStateRT state = newState(applicationId, doc, user, FlowStateRT.FREE_FLOW, FREE_FLOW_NAME);
        NodeRT from = freeNode(user.getId());
        state.getNodes().add(from);
        // freeNode looks up nextUserId before move runs, so an unknown user fails before any
        // history row is written.
        move(applicationId, doc, state, Collections.singletonList(from), Collections.singletonList(freeNode(nextUserId)), user,
                OP_INITIATE, attitude);
        return save(applicationId, doc, state, user);
    }

    public String submitFreeFlows(Document doc, IUser user, ParamsTable params, String applicationId, String attitude,
            String nextUserId) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // FREE_FLOW as the preferred node id picks the free node where the user is pending.
        move(applicationId, doc, state, Collections.singletonList(userNode(state, user, FlowStateRT.FREE_FLOW)),
                Collections.singletonList(freeNode(nextUserId)), user, OP_SUBMIT, attitude);
        return save(applicationId, doc, state, user);
    }

    /** 回退给处理过的人(nextUserId 为空时给上一处理人) */
    public String backFreeFlows(Document doc, IUser user, ParamsTable params, String applicationId, String attitude,
            String nextUserId) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        NodeRT from = userNode(state, user, FlowStateRT.FREE_FLOW);
        String target = null;
        // Rows are read in order and later matches overwrite target. With a blank nextUserId the
        // latest other auditor wins; otherwise nextUserId must have acted in this instance before.
        // With auditors u1, u2, u3 and u3 calling, target is u2.
        for (FlowHistoryVO his : instanceHistorys(applicationId, state)) {
            if (!his.getAuditorId().equals(user.getId())
                    && (StringUtil.isBlank(nextUserId) || his.getAuditorId().equals(nextUserId))) {
                target = his.getAuditorId();
            }
        }
        if (target == null) {
            throw new OBPMValidateException("只能回退给处理过此流程的人");
        }
        move(applicationId, doc, state, Collections.singletonList(from), Collections.singletonList(freeNode(target)), user,
                OP_BACK, attitude);
        return save(applicationId, doc, state, user);
    }

    public String completeFreeFlows(Document doc, IUser user, ParamsTable params, String applicationId, String attitude)
            throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // An end node with no actors is recorded as the target but never added. Once the user's
        // node leaves and no node remains, move marks the instance COMPLETED.
        NodeRT end = newNodeRT("end", "结束", Collections.emptyList(), null);
        move(applicationId, doc, state, Collections.singletonList(userNode(state, user, FlowStateRT.FREE_FLOW)),
                Collections.singletonList(end), user, OP_COMPLETE, attitude);
        return save(applicationId, doc, state, user);
    }

    private NodeRT freeNode(String userId) throws Exception {
        return newNodeRT(FlowStateRT.FREE_FLOW, FREE_FLOW_NAME, lookup(Collections.singletonList(userId)), null);
    }

    // ---------- 审批人变更, 协办, 补签 ----------

    /** 把(用户所在或唯一的)当前节点的待审批人换成 auditorList */
    @SuppressWarnings("unchecked")
    public String updateApprovers(ParamsTable params, IUser user, String applicationId, Document doc) throws Exception {
        FlowStateRT state = running(applicationId, doc);
        // The user's own pending-approver node comes first. When the user has none and only one
        // node is live, that node is used.
        NodeRT nodeRT = StateMachine.getCurrUserNodeRT(state, user.getId(), null, ActorRT.APPROVER);
        if (nodeRT == null && state.getNodes().size() == 1) {
            nodeRT = state.getNodes().get(0);
        }
        // auditorList must be a List of user ids, and lookup fails on any unknown id.
        List<String> ids = (List<String>) params.getParameter("auditorList");
        if (nodeRT == null || ids == null || ids.isEmpty()) {
            throw new OBPMValidateException("请指定节点的审批人");
        }
        // Only pending approvers are replaced; processed approvers and all assistants stay.
        nodeRT.getActors().removeIf(a -> a.getType() == ActorRT.APPROVER && !a.isProcessed());
        addActors(nodeRT, lookup(ids), ActorRT.APPROVER);
        return save(applicationId, doc, state, user);
    }

    /** 加签: 用户所在的当前节点增加审批人 */
    public String addAuditor(String applicationId, String docId, List<String> idList, IUser user) throws Exception {
        return addToUserNode(applicationId, docId, idList, user, ActorRT.APPROVER);
    }

    /** 协办加签: 用户所在的当前节点增加协办人 */
    public String addCoAuditor(String applicationId, String docId, List<String> idList, IUser user) throws Exception {
        return addToUserNode(applicationId, docId, idList, user, ActorRT.ASSISTANT);
    }

    private String addToUserNode(String applicationId, String docId, List<String> idList, IUser user, int type) throws Exception {
        Document doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
        FlowStateRT state = running(applicationId, doc);
        // The user must be a pending approver on a node. Ids already pending with the same actor
        // type are skipped.
        addActors(userNode(state, user, null), lookup(idList), type);
        return save(applicationId, doc, state, user);
    }

    /** 协办人提出协办意见 */
    public String doFlowAssist(String applicationId, String instanceId, String attitude, IUser user) throws Exception {
        FlowStateRT state = find(applicationId, instanceId);
        // Looks for a pending assistant entry, which userNode can't find because it asks for
        // approvers.
        NodeRT nodeRT = StateMachine.getCurrUserNodeRT(state, user.getId(), null, ActorRT.ASSISTANT);
        // find makes no state check, so the running check is made here.
        if (state.getState() != FlowStateRT.RUNNING || nodeRT == null) {
            throw new OBPMValidateException("没有待协办的任务");
        }
        // The assistant's entry is marked processed, which also makes any later retract fail.
        nodeRT.findPendingActor(user.getId(), ActorRT.ASSISTANT).setProcessed(true);
        record(applicationId, state, nodeRT.getNodeid(), nodeRT.getName(), nodeRT.getNodeid(), nodeRT.getName(),
                nodeRT.getArrivetime(), user, OP_ASSIST, attitude);
        // Only the instance is updated; the document and its last flow operation are not saved.
        runtime(applicationId).doUpdate(state);
        return JSON.toJSONString(state);
    }

    /** 补签意见: 附在用户最近一次处理的节点上 */
    public String doFlowSupplement(String applicationId, String instanceId, String comments, IUser user) throws Exception {
        FlowStateRT state = find(applicationId, instanceId);
        FlowHistoryVO last = null;
        // Later rows overwrite last, so the user's latest initiate or submit row is used.
        for (FlowHistoryVO his : instanceHistorys(applicationId, state)) {
            if (his.getAuditorId().equals(user.getId()) && isForward(his)) {
                last = his;
            }
        }
        if (last == null) {
            throw new OBPMValidateException("没有可补签的审批记录");
        }
        // Writes a self-loop row on that node, with the action time copied from the approval it
        // supplements. The instance is not changed.
        FlowHistoryVO his = record(applicationId, state, last.getStartNodeId(), last.getStartNodeName(), last.getStartNodeId(),
                last.getStartNodeName(), last.getActionTime(), user, OP_SUPPLEMENT, comments);
        return JSON.toJSONString(his);
    }

    // ---------- 内部 ----------

    private FlowRuntimeServiceImpl runtime(String applicationId) {
        // A new service bound to the application is made on every call; nothing is cached between
        // operations.
        return new FlowRuntimeServiceImpl(applicationId);
    }

    private FlowHistoryService history(String applicationId) {
        return new FlowHistoryServiceImpl(applicationId);
    }

    private BillDefiVO flow(String flowId) {
        BillDefiVO flow = DesignTimeServiceManager.billDefiDesignTimeService().findById(flowId);
        if (flow == null) {
            throw new OBPMValidateException("流程不存在: " + flowId);
        }
        return flow;
    }

    private FlowStateRT find(String applicationId, String instanceId) throws Exception {
        FlowStateRT state = runtime(applicationId).findFlowStateRT(instanceId);
        if (state == null) {
            throw new OBPMValidateException("流程实例不存在: " + instanceId);
        }
        return state;
    }

    private FlowStateRT state(String applicationId, IDocument doc) throws Exception {
        // The document's stateid points at its latest instance.
        FlowStateRT state = runtime(applicationId).findFlowStateRT(doc.getStateid());
        if (state == null) {
            throw new OBPMValidateException("文档不在流程中");
        }
        return state;
    }

    private FlowStateRT running(String applicationId, IDocument doc) throws Exception {
        FlowStateRT state = state(applicationId, doc);
        if (state.getState() == FlowStateRT.SUSPENDED) {
            throw new OBPMValidateException("流程已挂起");
        } else if (state.getState() != FlowStateRT.RUNNING) {
            throw new OBPMValidateException("流程已结束");
        }
        return state;
    }

    private NodeRT userNode(FlowStateRT state, IUser user, String nodeId) {
        // Throws rather than returning null, so every caller can use the node directly.
        NodeRT nodeRT = StateMachine.getCurrUserNodeRT(state, user.getId(), nodeId, ActorRT.APPROVER);
        if (nodeRT == null) {
            throw new OBPMValidateException("审批人已经没有审批权限");
        }
        return nodeRT;
    }

    private FlowStateRT newState(String applicationId, IDocument doc, IUser user, String flowId, String flowName) throws Exception {
        FlowStateRT old = runtime(applicationId).findFlowStateRT(doc.getStateid());
        // A completed or terminated earlier instance doesn't block a new one; save later points
        // the document at the new id.
        if (old != null && (old.getState() == FlowStateRT.RUNNING || old.getState() == FlowStateRT.SUSPENDED)) {
            throw new OBPMValidateException("文档已在流程中");
        }
        FlowStateRT state = new FlowStateRT();
        state.setId(UUID.randomUUID().toString());
        // temp makes save create the row instead of updating it.
        state.setTemp(true);
        state.setDocid(doc.getId());
        state.setFlowid(flowId);
        state.setFlowname(flowName);
        state.setInitiatorid(user.getId());
        state.setInitiatorname(user.getName());
        state.setDomainid(user.getDomainid());
        return state;
    }

    /** 从 from 经路径可到的 nextIds 节点, 审批人为 submitTo 所选或节点定义的人, 抄送人为 _circulatorInfo 所选或节点定义的人 */
    private List<NodeRT> forwardTargets(BillDefiVO flow, NodeRT from, List<String> nextIds, ParamsTable params) throws Exception {
        // submitTo overrides the approvers per node id.
        Map<String, List<String>> chosen = chosenUsers(params.getParameterAsString("submitTo"));
        List<String> circulators = null;
        String info = params.getParameterAsString("_circulatorInfo");
        if (!StringUtil.isBlank(info)) {
            // Only the first object's circulator array is read, and it replaces the defined
            // circulators of every target.
            circulators = JSON.parseArray(info).getJSONObject(0).getJSONArray("circulator").toJavaList(String.class);
        }
        List<BillDefiVO.Node> nextNodes = flow.findNextNodes(from.getNodeid());
        List<NodeRT> targets = new ArrayList<>();
        for (String nextId : nextIds) {
            BillDefiVO.Node node = null;
            // Picks the direct successor with this id. A node reachable only through other nodes
            // isn't found and fails below.
            for (BillDefiVO.Node next : nextNodes) {
                node = next.getId().equals(nextId) ? next : node;
            }
            if (node == null) {
                throw new OBPMValidateException("无效的下一节点: " + nextId);
            }
            // End nodes get no approvers, so move records them but leaves them out of the live
            // nodes.
            boolean end = BillDefiVO.Node.END.equals(node.getType());
            // For nodes that are not end nodes, submitTo's users for this node come first, else
            // everyone the definition names.
            List<UserVO> actors = end ? Collections.emptyList() : chosen.containsKey(nextId) ? lookup(chosen.get(nextId))
                    : StateMachineHelper.getUsers(node.getApprovers(), StateMachineHelper.ALL, null);
            if (!end && actors.isEmpty()) {
                throw new OBPMValidateException("节点没有审批人: " + node.getName());
            }
            targets.add(newNodeRT(node.getId(), node.getName(), actors, circulators != null ? circulators
                    : ids(StateMachineHelper.getUsers(node.getCirculators(), StateMachineHelper.ALL, null))));
        }
        // An empty nextIds gives no targets and fails here.
        if (targets.isEmpty()) {
            throw new OBPMValidateException("请选择审批节点!");
        }
        return targets;
    }

    /** submitTo / jumpToPerson: [{nodeid, userids: "['u1','u2']" 或 "u1','u2"}] */
    private static Map<String, List<String>> chosenUsers(String json) {
        Map<String, List<String>> result = new HashMap<>();
        if (!StringUtil.isBlank(json)) {
            for (Object o : JSON.parseArray(json)) {
                JSONObject obj = (JSONObject) o;
                // Brackets, quotes and whitespace are stripped, then the rest is split on commas
                // or semicolons: "['u1', 'u2']" becomes "u1,u2" and then [u1, u2].
                String ids = obj.getString("userids").replaceAll("[\\[\\]'\"\\s]", "");
                // A repeated nodeid keeps only the later entry.
                result.put(obj.getString("nodeid"), Arrays.asList(ids.split("[,;]")));
            }
        }
        return result;
    }

    private NodeRT newNodeRT(String nodeId, String name, List<UserVO> actors, List<String> circulators) {
        NodeRT nodeRT = new NodeRT();
        // Each NodeRT gets its own UUID, separate from the definition node id it stands for;
        // reminders select nodes by this id.
        nodeRT.setId(UUID.randomUUID().toString());
        nodeRT.setNodeid(nodeId);
        nodeRT.setName(name);
        nodeRT.setArrivetime(new Date());
        // addActors drops repeated users.
        addActors(nodeRT, actors, ActorRT.APPROVER);
        // Null leaves whatever circulators a new NodeRT starts with.
        if (circulators != null) {
            nodeRT.setCirculators(new ArrayList<>(circulators));
        }
        return nodeRT;
    }

    /** 按 id 取用户, 有不存在的即抛出 */
    private static List<UserVO> lookup(List<String> userIds) throws Exception {
        List<UserVO> users = new ArrayList<>();
        // Order follows userIds, and an empty list gives an empty result. Since callers build
        // users before move, an unknown id aborts before history is written.
        for (String userId : userIds) {
            UserVO user = AuthTimeServiceManager.userRuntimeService().doView(userId);
            if (user == null) {
                throw new OBPMValidateException("用户不存在: " + userId);
            }
            users.add(user);
        }
        return users;
    }

    private void addActors(NodeRT nodeRT, List<UserVO> users, int type) {
        for (UserVO user : users) {
            // Only a pending actor of the same type blocks a duplicate, so a user who already
            // processed can be added again as pending.
            if (nodeRT.findPendingActor(user.getId(), type) == null) {
                ActorRT actor = new ActorRT();
                actor.setActorid(user.getId());
                actor.setName(user.getName());
                actor.setType(type);
                nodeRT.getActors().add(actor);
            }
        }
    }

    /** 流程离开 froms, 到达 targets(没有处理人的目标为结束); 每一对记一条历史, 文档记下这次操作 */
    private void move(String applicationId, IDocument doc, FlowStateRT state, List<NodeRT> froms, List<NodeRT> targets, IUser user,
            String op, String attitude) throws Exception {
        ((Document) doc).setLastFlowOperation(op);
        // Each leaving node is removed and paired with every target for one row each, using the
        // leaving node's arrival time as the action time; two froms and one target give two rows.
        // Nothing here stores the instance, so callers follow with save.
        for (NodeRT from : froms) {
            state.getNodes().remove(from);
            for (NodeRT to : targets) {
                record(applicationId, state, from.getNodeid(), from.getName(), to.getNodeid(), to.getName(), from.getArrivetime(),
                        user, op, attitude);
            }
            // With several froms, the last one becomes lastNodeId, which retract returns to.
            state.setLastNodeId(from.getNodeid());
            state.setLastNodeName(from.getName());
        }
        state.setLastAuditorId(user.getId());
        for (NodeRT to : targets) {
            // Targets without actors, such as end nodes, are recorded but never become live.
            if (!to.getActors().isEmpty()) {
                state.getNodes().add(to);
            }
        }
        // Completion is judged on the whole live list, so other parallel nodes still open keep the
        // instance running.
        if (state.getNodes().isEmpty()) {
            state.setState(FlowStateRT.COMPLETED);
        }
    }

    private FlowHistoryVO record(String applicationId, FlowStateRT state, String startId, String startName, String targetId,
            String targetName, Date actionTime, IUser user, String op, String attitude) throws Exception {
        FlowHistoryVO his = new FlowHistoryVO();
        his.setDocid(state.getDocid());
        his.setFlowstatertid(state.getId());
        his.setFlowOperation(op);
        his.setStartNodeId(startId);
        his.setStartNodeName(startName);
        his.setTargetNodeId(targetId);
        his.setTargetNodeName(targetName);
        his.setAuditorId(user.getId());
        his.setAuditorName(user.getName());
        // A null attitude is stored as an empty string.
        his.setAttitude(attitude == null ? "" : attitude);
        his.setActionTime(actionTime);
        his.setProcessTime(new Date());
        // Stored at once, so rows remain even if a later save fails.
        history(applicationId).doCreate(his);
        return his;
    }

    private List<FlowHistoryVO> instanceHistorys(String applicationId, FlowStateRT state) throws Exception {
        List<FlowHistoryVO> result = new ArrayList<>();
        // Keeps the order getFlowHistorysByDocId returns. The latest-match loops in passedPanel,
        // backFreeFlows and doFlowSupplement read this order as it is.
        for (FlowHistoryVO his : getHistorys(applicationId, state.getDocid())) {
            if (state.getId().equals(his.getFlowstatertid())) {
                result.add(his);
            }
        }
        return result;
    }

    private static boolean isForward(FlowHistoryVO his) {
        return OP_INITIATE.equals(his.getFlowOperation()) || OP_SUBMIT.equals(his.getFlowOperation());
    }

    /** 本实例中各节点最近一次向前提交的历史, 按节点首次经过的先后 */
    private static Map<String, FlowHistoryVO> forwardMoves(List<FlowHistoryVO> historys) {
        Map<String, FlowHistoryVO> moves = new LinkedHashMap<>();
        for (FlowHistoryVO his : historys) {
            if (isForward(his)) {
                // put on an existing key keeps its first position but replaces the value. Rows
                // A→B, B→C, A→B give A then B, with A holding the second A→B row.
                moves.put(his.getStartNodeId(), his);
            }
        }
        return moves;
    }

    /** 保存流程实例, 文档记下实例 id 并保存 */
    private String save(String applicationId, IDocument idoc, FlowStateRT state, IUser user) throws Exception {
        // temp is cleared before doCreate, so later saves of the same object take the update path.
        if (state.isTemp()) {
            state.setTemp(false);
            runtime(applicationId).doCreate(state);
        } else {
            runtime(applicationId).doUpdate(state);
        }
        Document doc = (Document) idoc;
        // The document is pointed at this instance and saved by every operation that ends here.
        doc.setStateid(state.getId());
        RunTimeServiceManager.documentProcess(applicationId).doCreateOrUpdate(doc, user);
        return JSON.toJSONString(state);
    }

    /**
     * User ids in the given order, used for NodeRT circulators.
     */
    private static List<String> ids(Collection<UserVO> users) {
        List<String> ids = new ArrayList<>();
        for (UserVO user : users) {
            ids.add(user.getId());
        }
        return ids;
    }

    /**
     * {id, name} pairs in the form the panels show.
     */
    private static JSONArray users(Collection<UserVO> users) {
        JSONArray result = new JSONArray();
        for (UserVO user : users) {
            result.add(user(user.getId(), user.getName()));
        }
        return result;
    }

    private static JSONObject user(String id, String name) {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        return obj;
    }
}
