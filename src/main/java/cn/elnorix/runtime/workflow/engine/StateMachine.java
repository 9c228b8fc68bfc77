/*
 * Finds which live NodeRT of a flow instance holds a pending actor entry for a user. The document
 * overload reads the document's FlowStateRT and asks about approvers only. The FlowStateRT
 * overload takes any actor type and is the one WorkflowRunTimeService calls directly.
 */
package cn.elnorix.runtime.workflow.engine;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.NodeRT;

/**
 * 流程状态机的查询
 */
public class StateMachine {

    /**
     * 用户在文档流程中尚未审批的当前节点, 优先取 currentNodeId 所指的节点; 没有则为 null
     */
    public static NodeRT getCurrUserNodeRT(Document doc, IUser user, String currentNodeId) throws Exception {
        FlowStateRT state = doc.getState();
        // A document without flow state gives null; user must be non-null.
        return state == null ? null : getCurrUserNodeRT(state, user.getId(), currentNodeId, NodeRT.ActorRT.APPROVER);
    }

    public static NodeRT getCurrUserNodeRT(FlowStateRT state, String userId, String currentNodeId, int actorType) {
        NodeRT found = null;
        // A pending node matching currentNodeId is returned at once; otherwise the first pending
        // node in list order wins. With pending nodes B then C, currentNodeId C gives C, while
        // null or any other id gives B.
        for (NodeRT nodeRT : state.getNodes()) {
            if (nodeRT.findPendingActor(userId, actorType) != null) {
                if (nodeRT.getNodeid().equals(currentNodeId)) {
                    return nodeRT;
                }
                found = found == null ? nodeRT : found;
            }
        }
        return found;
    }
}
