package cn.elnorix.runtime.department.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.tree.Node;

import java.util.List;
import java.util.Map;

/**
 * 部门维护接口
 */
public interface DepartmentRunTimeService {

    /**
     * 获取部门树结构
     *
     * @param domainId 域id
     * @param parentId 父id
     * @param rank     等级
     * @param showUser 是否显示用户
     * @return 组织结构树
     */
    List<Node> getDepartmentListTree(IUser user, String domainId, String parentId, int rank, boolean showUser) throws Exception;

    /**
     * 获取部门和部门下人员
     *
     * @param domainId   域id
     * @param parentId   父id
     * @param user       用户对象
     * @param searchData 是否搜索查询数据
     * @param pageIndex  第几页
     * @param rows       每页行数
     * @return Map<String,Object>
     */
    Map<String, Object> getDepartmentAndUsers(String domainId, String parentId,IUser user, boolean searchData, Integer pageIndex, Integer rows) throws Exception;

    /**
     * 根据某个节点递归获取最里层节点
     * @param key 关键字|当前用户名
     * @param departmentPid 节点
     * @param domainId  当前用户域名
     * @param user 用户操作对象
     */
    List<Node> searchDeptTree(String key, String departmentPid, String domainId,IUser user) throws Exception;

}
