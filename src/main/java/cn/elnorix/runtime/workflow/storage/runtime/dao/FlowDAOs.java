package cn.elnorix.runtime.workflow.storage.runtime.dao;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.WrapConnection;

/**
 * 流程 DAO 取自 Spring(切面因此生效), 连接为线程上该应用的连接
 */
public class FlowDAOs {

    public static WrapConnection connection(String applicationId) throws Exception {
        Application app = DesignTimeServiceManager.applicationDesignTimeService().findById(applicationId);
        if (app == null) {
            throw new IllegalArgumentException("应用不存在: " + applicationId);
        }
        return PersistenceUtils.getConnection(applicationId, app.getDataSourceDefine());
    }
}
