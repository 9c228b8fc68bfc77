/*
 * Department DAO for the DM database. When given a non-null connection, it sets its type label and
 * reads its schema from that connection.
 */
package cn.elnorix.runtime.rest.department.dao;

import cn.elnorix.util.DbTypeUtil;

import java.sql.Connection;

/**
 * 部门DAO类 - 达梦数据库
 */
public class DmSQLDepartmentDAO extends AbstractDepartmentDAO implements
		DepartmentDAO {
	public DmSQLDepartmentDAO(Connection conn) throws Exception {
		super();
		if (conn != null) {
			this.dbType = "Dm: ";
			this.schema = DbTypeUtil.getSchema(conn, "DM");
		}
	}
}
