/*
 * Turns a user into the UserNode used for profile display, copying its fields and looking up the
 * department name in T_DEPARTMENT.
 */
package cn.elnorix.authtime.user;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.data.tree.UserNode;

import java.util.List;
import java.util.Map;

/**
 * 用户资料
 */
public class MyProfileHelper {

    /**
     * WebUser extends UserVO, so this simply delegates.
     */
    public static UserNode buildProfile(WebUser user) throws Exception {
        return buildProfileUser(user);
    }

    public static UserNode buildProfileUser(UserVO user) throws Exception {
        UserNode node = new UserNode();
        node.setId(user.getId());
        node.setName(user.getName());
        node.setLoginno(user.getLoginno());
        node.setAvatar(user.getAvatarUri());
        node.setDomainid(user.getDomainid());
        node.setDomainName(user.getDomain() == null ? null : user.getDomain().getName());
        node.setDepartmentid(user.getDepartmentid());
        // Parent id is the department id, placing the user under its department in a tree.
        node.setParentId(user.getDepartmentid());
        node.setUserSkin(user.getUserSkin());
        node.setOrderByNo(user.getOrderByNo());
        if (user.getDepartmentid() != null) {
            List<Map<String, Object>> rows = ConnectionManager.query("SELECT NAME FROM T_DEPARTMENT WHERE ID=?",
                    user.getDepartmentid());
            // An unknown department id leaves the name null instead of failing; with no department
            // id no query runs.
            node.setDepartmentName(rows.isEmpty() ? null : (String) rows.get(0).get("NAME"));
        }
        return node;
    }
}
