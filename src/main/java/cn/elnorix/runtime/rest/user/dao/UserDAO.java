/*
 * Declares user add, find, update and delete. Update takes a fastjson JSONObject instead of a
 * User, and the writes return a String.
 */
package cn.elnorix.runtime.rest.user.dao;

import cn.elnorix.runtime.rest.user.model.User;

import com.alibaba.fastjson.JSONObject;

/**
 * 人员DAO接口类
 */

public interface UserDAO {
	public String add(User user) throws Exception;
	public User find(String id) throws Exception;
	public String update(JSONObject jsonObject) throws Exception;
	public String delete(String id) throws Exception;
}
