/*
 * Declares department add, find, update, delete and listing. Update takes a fastjson JSONObject
 * instead of a Department, and add, update and delete return a String.
 */
package cn.elnorix.runtime.rest.department.service;

import cn.elnorix.runtime.rest.department.model.Department;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;

public interface DepartmentService {
	public String add(Department department) throws Exception;
	public Department find(String id) throws Exception;
	public String update(JSONObject jsonObject) throws Exception;
	public String delete(String id) throws Exception;

	/**
	 *
	 * @param id 如为空或者""则取全部部门, 否则要取下级部门
	 * @return
	 * @throws Exception
	 */
	public Collection<Department> get(String id) throws  Exception;
}
