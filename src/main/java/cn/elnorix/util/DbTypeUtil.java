/*
 * Returns the connection's current schema, or the upper-cased user name when the driver reports
 * none; dbType is not consulted.
 */
package cn.elnorix.util;

import java.sql.Connection;

/**
 * 数据库类型相关
 */
public class DbTypeUtil {

    /**
     * 连接的当前模式; 连接不给出时(达梦)为用户名
     */
    public static String getSchema(Connection conn, String dbType) throws Exception {
        String schema = conn.getSchema();
        return schema != null ? schema : conn.getMetaData().getUserName().toUpperCase();
    }
}
