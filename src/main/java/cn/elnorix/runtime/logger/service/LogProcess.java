/*
 * Writes one operation log row to T_LOG through the ConnectionManager call that takes no
 * connection.
 */
package cn.elnorix.runtime.logger.service;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.logger.model.LogVO;

/**
 * 操作日志的保存(系统库 T_LOG)
 */
public class LogProcess {

    public void doCreate(LogVO vo) throws Exception {
        // Values bind in the order of the column list, so both must change together.
        ConnectionManager.update("INSERT INTO T_LOG (ID, USERID, USERNAME, LOGINNO, DOMAINID, TYPE, DESCRIPTION, IP,"
                + " OPERATIONTIME) VALUES (?,?,?,?,?,?,?,?,?)", vo.getId(), vo.getUserId(), vo.getUserName(),
                vo.getLoginno(), vo.getDomainid(), vo.getType(), vo.getDescription(), vo.getIp(), vo.getOperationTime());
    }
}
