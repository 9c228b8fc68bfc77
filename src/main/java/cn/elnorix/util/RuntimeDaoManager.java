/*
 * Returns a new ApplicationInitDAO over the given connection for every database type; dbType is
 * ignored.
 */
package cn.elnorix.util;

import cn.elnorix.runtime.common.dao.ApplicationInitDAO;
import cn.elnorix.runtime.common.dao.WrapConnection;

/**
 * 应用数据库的 DAO; 各数据库类型(DM 及代替它的 H2)共用同一建表脚本
 */
public class RuntimeDaoManager {

    public static ApplicationInitDAO getApplicationInitDAO(WrapConnection conn, String dbType) {
        return new ApplicationInitDAO(conn);
    }
}
