/*
 * Runtime DAO whose application-database connection is set from outside and read back.
 */
package cn.elnorix.common.dao;

import cn.elnorix.runtime.common.dao.WrapConnection;

/**
 * 运行时(应用数据库)DAO
 */
public interface IRuntimeDAO {

    WrapConnection getConnection();

    void setConnection(WrapConnection conn);
}
