/*
 * User DAO for the DM database. Unlike DmSQLDepartmentDAO, it sets dbType and schema without
 * checking the connection for null.
 */
package cn.elnorix.runtime.rest.user.dao;

import cn.elnorix.util.DbTypeUtil;

import java.sql.Connection;

/**
 * 人员DAO类 - 达梦数据库
 */
public class DmSQLUserDAO extends AbstractUserDAO implements UserDAO{
	
	public DmSQLUserDAO(Connection conn) throws Exception {
		super();
		this.dbType = "Dm: ";
		this.schema = DbTypeUtil.getSchema(conn,"DM");
	}
}
