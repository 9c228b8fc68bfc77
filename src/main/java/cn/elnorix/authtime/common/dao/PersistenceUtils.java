/*
 * Keeps, per thread, one open connection to each application's database, and caches DataSources
 * shared across threads. A caller gets a connection by application id, looked up through the
 * design-time application service, or with an explicit data source, and reuses it for the rest of
 * the thread's work. closeSessionAndConnection ends that work: it rolls back uncommitted
 * transactions, closes the connections and clears the thread's map.
 */
package cn.elnorix.authtime.common.dao;

import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.WrapConnection;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个线程按应用 id 保存应用数据库连接
 */
public class PersistenceUtils {

    /**
     * Map from application id to this thread's connection, created on the thread's first request.
     */
    private static final ThreadLocal<Map<String, WrapConnection>> RUNTIME_DB_CONN = new ThreadLocal<>();

    private static final Map<String, javax.sql.DataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    public static ThreadLocal<Map<String, WrapConnection>> getRuntimeDBConn() {
        return RUNTIME_DB_CONN;
    }

    public static javax.sql.DataSource getDataSource(DataSource ds) {
        if (ds == null) {
            return null;
        }
        // Keyed by URL and user name, so two definitions with the same pair share one DataSource,
        // built only on the first request for that key.
        String key = ds.getUrl() + "|" + ds.getUsername();
        return DATA_SOURCES.computeIfAbsent(key, k -> ds.getSqlDataSource());
    }

    /**
     * 线程上该应用(按 id 取其数据源)的连接
     */
    public static WrapConnection getConnection(String applicationId) throws SQLException {
        Application app = DesignTimeServiceManager.applicationDesignTimeService().findById(applicationId);
        if (app == null) {
            throw new IllegalArgumentException("应用不存在: " + applicationId);
        }
        return getConnection(applicationId, app.getDataSourceDefine());
    }

    /**
     * 线程的应用连接(没有或已关闭时新开一个, 自动提交)
     */
    public static WrapConnection getConnection(String applicationId, DataSource ds) throws SQLException {
        Map<String, WrapConnection> map = RUNTIME_DB_CONN.get();
        if (map == null) {
            map = new ConcurrentHashMap<>();
            RUNTIME_DB_CONN.set(map);
        }
        WrapConnection conn = map.get(applicationId);
        // A cached connection that has been closed is replaced by a new one from the DataSource.
        if (conn == null || conn.isClosed()) {
            javax.sql.DataSource sds = getDataSource(ds);
            conn = new WrapConnection(sds, sds.getConnection(), null, applicationId);
            map.put(applicationId, conn);
        }
        return conn;
    }

    /**
     * 关闭线程的全部应用连接(未提交的事务回滚)
     */
    public static void closeSessionAndConnection() throws SQLException {
        Map<String, WrapConnection> map = RUNTIME_DB_CONN.get();
        // The thread-local is removed before closing, so the thread drops its map even if a
        // rollback or close below throws.
        RUNTIME_DB_CONN.remove();
        if (map == null) {
            return;
        }
        for (WrapConnection conn : map.values()) {
            if (!conn.isClosed()) {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();
            }
        }
    }
}
