/*
 * Workflow definition made of typed nodes and directed paths between node ids. Every lookup is a
 * linear scan. findNode matches by id, findStartNode matches the start type, and findNextNodes
 * follows each path that leaves a node and resolves its target. Each node carries approver and
 * circulator groups, given as user, role and department ids.
 */
package cn.elnorix.common.model.workflow;

import cn.elnorix.common.model.ValueObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程定义: 节点(开始, 审批, 结束)与节点之间的路径
 */
@Getter
@Setter
public class BillDefiVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String name;

    private String subject;

    private List<Node> nodes = new ArrayList<>();

    private List<Path> paths = new ArrayList<>();

    public Node findNode(String nodeId) {
        for (Node node : nodes) {
            // The first node with a matching id is returned; the result is null when none matches.
            if (node.getId().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    public Node findStartNode() {
        for (Node node : nodes) {
            // Only the first node typed start is returned, or null if there is none.
            if (Node.START.equals(node.getType())) {
                return node;
            }
        }
        return null;
    }

    /** 从节点出发的路径所到的节点 */
    public List<Node> findNextNodes(String nodeId) {
        List<Node> result = new ArrayList<>();
        for (Path path : paths) {
            // Paths whose target id matches no node are skipped, so the result can be shorter than
            // the number of outgoing paths. If two paths share a target, that node appears twice.
            Node to = path.getFrom().equals(nodeId) ? findNode(path.getTo()) : null;
            if (to != null) {
                result.add(to);
            }
        }
        return result;
    }

    @Getter
    @Setter
    public static class Node implements Serializable {
        public static final String START = "start", APPROVAL = "approval", END = "end";
        private String id;
        private String name;
        /**
         * A new node defaults to the approval type.
         */
        private String type = APPROVAL;
        /** 审批人 */
        private Actors approvers = new Actors();
        /** 抄送人 */
        private Actors circulators = new Actors();
    }

    /** 以用户, 角色或部门指定的一组人 */
    @Getter
    @Setter
    public static class Actors implements Serializable {
        private List<String> userIds = new ArrayList<>();
        private List<String> roleIds = new ArrayList<>();
        private List<String> departmentIds = new ArrayList<>();
    }

    @Getter
    @Setter
    public static class Path implements Serializable {
        private String id;
        private String name;
        private String from;
        private String to;
    }
}
