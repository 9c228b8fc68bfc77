/*
 * Replays a RuntimeDaoCommandGroup in order by reflection, each command on a fresh DAO instance
 * bound to its application's connection. Connections are kept per application id in the map held
 * by PersistenceUtils.getRuntimeDBConn() and switched to manual commit. After every command
 * succeeds, each connection in the map is committed. Any failure rolls back and closes them all,
 * then surfaces as one SQLException.
 */
package cn.elnorix.runtime.excutor.async;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.WrapConnection;

import com.synefen.saas.core.exceptions.SaasNofoundException;
import com.jamonapi.proxy.MonProxyFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeDaoCommandExecutor {

    private Logger logger = LoggerFactory.getLogger(RuntimeDaoCommandExecutor.class);

    static { MonProxyFactory.enable(false); } // JAMon 的代理不是 WrapConnection: 关闭后 monitor 返回原连接

    private RuntimeDaoCommandGroup commandGroup;

    public RuntimeDaoCommandExecutor(RuntimeDaoCommandGroup commandGroup) {
        this.commandGroup = commandGroup;
    }

    public void execCommandGroup() throws SQLException {
        // The map is installed before any command runs so that getConnection stores new
        // connections in this same map, which the commit and rollback loops then walk.
        Map<String, WrapConnection> connMap = PersistenceUtils.getRuntimeDBConn().get();
        if (connMap == null) {
            connMap = new ConcurrentHashMap<>();
            PersistenceUtils.getRuntimeDBConn().set(connMap);
        }
        try {
            for (RuntimeDaoCommand command : commandGroup.getCommandList()) {
                execCommand(command);
            }
            // A failing commit also lands in the catch, rolling back the remaining connections; on
            // success connections stay open in the map with auto-commit restored.
            for (WrapConnection _conn : connMap.values()) {
                _conn.commit();
                _conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            //如果命令执行出问题, 要回滚事务
            for (WrapConnection _conn : connMap.values()) {
                // Rollback errors are printed and skipped; the finally still closes each open
                // connection so none is reused later.
                try {
                    _conn.rollback();
                    _conn.setAutoCommit(true);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                } finally {
                    if (_conn != null && !_conn.isClosed())
                        _conn.close();
                }
            }
            throw new SQLException(e);
        }
    }


    /**
     * Needs a public no-arg constructor and a public setConnection(WrapConnection); a null from
     * getConnection is passed on as is.
     */
    private void execCommand(RuntimeDaoCommand command) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, Exception {
        logger.debug("Command Exec Begin: " + command);
        String clazzName = command.getClazzName();
        Class<?> clazz = Class.forName(clazzName);
        Object obj = clazz.newInstance();
        Method connMethod = clazz.getMethod("setConnection", WrapConnection.class);
        connMethod.invoke(obj, this.getConnection(command.getApplicationId()));
        Method[] methods = clazz.getMethods();
        Method method = null;
        boolean flag;
        Class [] pClazzs ;
        // Picks a public method with the command's name and argument count whose parameters each
        // accept the argument's runtime class; the last match in getMethods order wins, and no
        // match means nothing is invoked. A null argument makes getClass throw, failing the group.
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(command.getMethodName())) {
                pClazzs = methods[i].getParameterTypes();
                flag = pClazzs.length == command.getArgs().length;
                if (flag) {
                    for (int j = 0; j < pClazzs.length; j++) {
                        // isAssignableFrom is false for primitives, so wrappers are checked by
                        // hand: update(int) with an Integer argument matches through the
                        // int/Integer case.
                        if (!((pClazzs[j].isAssignableFrom(command.getArgs()[j].getClass()))
                                || (pClazzs[j].equals(int.class) && command.getArgs()[j].getClass().equals(Integer.class))
                                || (pClazzs[j].equals(float.class) && command.getArgs()[j].getClass().equals(Float.class))
                                || (pClazzs[j].equals(double.class) && command.getArgs()[j].getClass().equals(Double.class))
                                || (pClazzs[j].equals(char.class) && command.getArgs()[j].getClass().equals(Character.class))
                                || (pClazzs[j].equals(boolean.class) && command.getArgs()[j].getClass().equals(Boolean.class))
                                || (pClazzs[j].equals(long.class) && command.getArgs()[j].getClass().equals(Long.class))
                                || (pClazzs[j].equals(short.class) && command.getArgs()[j].getClass().equals(Short.class))
                                || (pClazzs[j].equals(byte.class) && command.getArgs()[j].getClass().equals(Byte.class)))) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        logger.debug("Command Execing... : " + command);
                        method = methods[i];
                    }
                }
            }
        }
        if (method != null)
            method.invoke(obj, command.getArgs());
        logger.debug("Command Exec Finished: " + command);
    }

    /**
     * 获取数据库连接
     */
    private WrapConnection getConnection(String applicationId) throws Exception {
        WrapConnection conn = null;
        Map<String, WrapConnection> connMap = PersistenceUtils.getRuntimeDBConn().get();
        try {

            if (connMap != null) {
                conn = connMap.get(applicationId);
            } else {
                connMap = new ConcurrentHashMap<>();
                PersistenceUtils.getRuntimeDBConn().set(connMap);
            }

            // Reuses the open connection for this application; a missing or closed one is replaced
            // by a new WrapConnection from the application's DataSource and stored in the map.
            if (conn == null || conn.isClosed()) {
                DataSource ds = getDataSource(applicationId);
                if (ds == null) return null;
                conn = new WrapConnection(ds, ds.getConnection(), null, applicationId);
                connMap.put(applicationId, conn);
                // Only the jTDS driver gets read-uncommitted isolation; other drivers keep their
                // default.
                if (conn.getMetaData().getDriverName().equals("jTDS Type 4 JDBC Driver for MS SQL Server and Sybase")) {
                    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
            }
            // Applied on every lookup, so all commands for one application share one transaction
            // until execCommandGroup commits.
            conn.setAutoCommit(false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // JAMon's proxies are off (see the static block), so monitor returns the connection itself.
        return (WrapConnection) MonProxyFactory.monitor(conn);
    }

    /**
     * An unknown application id throws SaasNofoundException instead of yielding null.
     */
    private DataSource getDataSource(String applicationId) throws Exception {
        ApplicationDesignTimeService service = DesignTimeServiceManager.applicationDesignTimeService();
        Application app = service.findById(applicationId);
        if (app == null) {
            throw new SaasNofoundException(String.format("6.获取数据源的时候, 找不到应用(%s)", applicationId));
        }
        cn.elnorix.common.model.datasource.DataSource ds = app.getDataSourceDefine();
        return PersistenceUtils.getDataSource(ds);
    }
}
