/*
 * Spring service named bpmDepartmentService that passes each department operation unchanged to a
 * DAO, which DaoManager picks for a connection from ConnectionManager.
 */
package cn.elnorix.runtime.rest.department.service;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.runtime.rest.department.dao.AbstractDepartmentDAO;
import cn.elnorix.runtime.rest.department.model.Department;
import cn.elnorix.runtime.rest.util.DaoManager;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service("bpmDepartmentService")
public class DepartmentServiceImpl implements DepartmentService{
	public DepartmentServiceImpl() {
		super();
	}

	/**
	 * Every method calls this afresh, so each operation gets its own connection and a matching
	 * DAO, and the service keeps no state between calls.
	 */
	public AbstractDepartmentDAO getDAO() throws Exception {
		return DaoManager.getDepartmentDAO(ConnectionManager
				.getConnection());
	}

	@Override
	public String add(Department department) throws Exception {
		return getDAO().add(department);
	}

	@Override
	public Department find(String id) throws Exception {
		return getDAO().find(id);
	}

	@Override
	public String update(JSONObject jsonObject) throws Exception {
		return getDAO().update(jsonObject);
	}

	@Override
	public String delete(String id) throws Exception {
		return getDAO().delete(id);
	}

	@Override
	public Collection<Department> get(String id) throws Exception {
		return getDAO().get(id);
	}
}
