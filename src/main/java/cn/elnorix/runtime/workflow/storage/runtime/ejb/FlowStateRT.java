/*
 * Runtime state of one document on one flow: a lifecycle code, the initiator, the last submission
 * kept for withdrawal, and the current NodeRT entries with their actors. isFreeFlow and
 * findNodeRTByNodeId read only flowid and nodes.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import cn.elnorix.common.model.ValueObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例: 文档在一个流程上的运行状态与当前节点
 */
@Getter
@Setter
public class FlowStateRT extends ValueObject {

    private static final long serialVersionUID = 1L;

    /**
     * Values for state; a new instance starts as RUNNING.
     */
    public static final int RUNNING = 1, SUSPENDED = 2, COMPLETED = 3, TERMINATED = 4;

    /** 自由流程的流程 id */
    public static final String FREE_FLOW = "freeflow";

    private String docid;

    private String flowid;

    private String flowname;

    private int state = RUNNING;

    private boolean temp;

    private String initiatorid;

    private String initiatorname;

    private Date lastmodified;

    /** 最近一次提交离开的节点与提交人, 供撤回 */
    private String lastNodeId;

    private String lastNodeName;

    private String lastAuditorId;

    /** 当前节点 */
    private List<NodeRT> nodes = new ArrayList<>();

    public boolean isFreeFlow() {
        return FREE_FLOW.equals(flowid);
    }

    /**
     * Searches the current nodes in order and returns the first match, or null if none matches;
     * each NodeRT must have a non-null nodeid, because equals is called on it.
     */
    public NodeRT findNodeRTByNodeId(String nodeId) {
        for (NodeRT nodeRT : nodes) {
            if (nodeRT.getNodeid().equals(nodeId)) {
                return nodeRT;
            }
        }
        return null;
    }
}
