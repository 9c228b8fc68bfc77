/*
 * Hands out Spring-managed flow DAOs bound to the connection that PersistenceUtils gives for one
 * application.
 */
package cn.elnorix.runtime.workflow.storage.runtime.dao;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.dao.IRuntimeDAO;
import cn.elnorix.common.util.SpringApplicationContextUtil;

/**
 * 流程 DAO 取自 Spring(切面因此生效), 连接为线程上该应用的连接
 */
public class FlowDAOs {

    @SuppressWarnings("unchecked")
    public static <T extends IRuntimeDAO> T get(Class<T> type, String applicationId) throws Exception {
        T dao = (T) SpringApplicationContextUtil.getBean(type);
        // With prototype-scoped DAOs each call gets its own bean, so this connection is not shared
        // with other callers.
        dao.setConnection(PersistenceUtils.getConnection(applicationId));
        return dao;
    }
}
