package cn.elnorix.runtime.rest.department.dao;

/**
 * 部门DAO接口类
 */
public interface DepartmentDAO {
}
