/*
 * Builds the rest interface's department DAO. Try-with-resources closes the given connection as
 * soon as DmSQLDepartmentDAO's constructor returns.
 */
package cn.elnorix.runtime.rest.util;

import cn.elnorix.runtime.rest.department.dao.AbstractDepartmentDAO;
import cn.elnorix.runtime.rest.department.dao.DmSQLDepartmentDAO;

import java.sql.Connection;

/**
 * rest 接口的DAO (系统库为达梦, 由 H2 代替)
 */
public class DaoManager {

    /** 连接只用于确定模式, 用后即还 */
    public static AbstractDepartmentDAO getDepartmentDAO(Connection conn) throws Exception {
        try (Connection c = conn) {
            return new DmSQLDepartmentDAO(c);
        }
    }
}
