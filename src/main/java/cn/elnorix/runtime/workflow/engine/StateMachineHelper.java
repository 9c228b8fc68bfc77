/*
 * Turns the people named on a flow definition node into UserVO lists. The two public list methods
 * look the node up by flow id and node id and hand its approvers or circulators to getUsers.
 * getUsers expands direct user ids, department members and role members through the user runtime
 * service. Only flowId, nodeId, type and selectId shape their result.
 */
package cn.elnorix.runtime.workflow.engine;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.authtime.user.service.UserProcess;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.model.workflow.BillDefiVO;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 节点审批人, 抄送人的解析
 */
public class StateMachineHelper {

    /** type: 全部, 指定用户, 部门(selectId 为部门 id 时只取该部门), 角色(selectId 为角色 id 时只取该角色) */
    public static final int ALL = 0, BY_USER = 1, BY_DEPARTMENT = 2, BY_ROLE = 3;

    public static List<UserVO> getPrincipalList(String docId, IUser user, String nodeId, HttpServletRequest request,
            String flowId, int type, String selectId) throws Exception {
        return getUsers(findNode(flowId, nodeId).getApprovers(), type, selectId);
    }

    public static Collection<UserVO> getCirculatorList(String docId, IUser user, String nodeId, HttpServletRequest request,
            String flowId, int type, String selectId) throws Exception {
        return getUsers(findNode(flowId, nodeId).getCirculators(), type, selectId);
    }

    /**
     * Throws IllegalArgumentException when either the flow or the node is missing, so callers
     * never get a null node.
     */
    private static BillDefiVO.Node findNode(String flowId, String nodeId) {
        BillDefiVO flow = DesignTimeServiceManager.billDefiDesignTimeService().findById(flowId);
        BillDefiVO.Node node = flow == null ? null : flow.findNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("流程节点不存在: " + flowId + "/" + nodeId);
        }
        return node;
    }

    /** 一组人中(按 type 与 selectId 取舍)的用户, 去重并保持顺序 */
    public static List<UserVO> getUsers(BillDefiVO.Actors actors, int type, String selectId) throws Exception {
        UserProcess process = AuthTimeServiceManager.userRuntimeService();
        Map<String, UserVO> users = new LinkedHashMap<>();
        // Direct user ids ignore selectId, and ids the service can't find are dropped.
        if (type == ALL || type == BY_USER) {
            for (String id : actors.getUserIds()) {
                UserVO user = process.doView(id);
                if (user != null) {
                    users.put(user.getId(), user);
                }
            }
        }
        if (type == ALL || type == BY_DEPARTMENT) {
            for (String id : actors.getDepartmentIds()) {
                // selectId filters only under BY_DEPARTMENT and BY_ROLE; under ALL every listed
                // department is expanded.
                if (StringUtil.isBlank(selectId) || type == ALL || id.equals(selectId)) {
                    for (UserVO user : process.queryByDepartment(id)) {
                        // Keyed by user id, so a user reached twice keeps the place of the first
                        // entry but takes the later UserVO. With users [u1] and department d
                        // holding u2 and u1, the result is u1, u2.
                        users.put(user.getId(), user);
                    }
                }
            }
        }
        if (type == ALL || type == BY_ROLE) {
            for (String id : actors.getRoleIds()) {
                if (StringUtil.isBlank(selectId) || type == ALL || id.equals(selectId)) {
                    for (UserVO user : process.queryByRole(id)) {
                        users.put(user.getId(), user);
                    }
                }
            }
        }
        return new ArrayList<>(users.values());
    }
}
