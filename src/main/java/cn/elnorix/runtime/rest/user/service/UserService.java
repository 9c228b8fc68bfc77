package cn.elnorix.runtime.rest.user.service;

import cn.elnorix.runtime.rest.user.model.User;

import com.alibaba.fastjson.JSONObject;

/**
 * User CRUD service. Add takes a User, but update takes raw JSON fields.
 */
public interface UserService {
	/**
	 * 添加用户
	 * @param user
	 * @return
	 */
	String add(User user) throws Exception;
	/**
	 * 根据id查询用户
	 * @param id
	 * @return
	 */
	User find(String id) throws Exception;
	/**
	 * 修改用户
	 * @param object
	 * @return
	 */
	String update(JSONObject object) throws Exception;
	/**
	 * 删除用户
	 * @param id
	 * @return
	 */
	String delete(String id) throws Exception;
}
