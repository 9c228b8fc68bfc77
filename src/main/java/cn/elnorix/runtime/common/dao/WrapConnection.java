/*
 * Wraps a JDBC connection together with the data source it came from, a session object and the
 * owning application id. Lombok's generated delegates forward every Connection method to the inner
 * connection, so closing this wrapper closes that connection.
 */
package cn.elnorix.runtime.common.dao;

import java.sql.Connection;

import javax.sql.DataSource;

import lombok.experimental.Delegate;

/**
 * 应用数据库连接: 记住数据源与所属应用
 */
public class WrapConnection implements Connection {

    @Delegate(types = Connection.class)
    private final Connection conn;

    private final DataSource dataSource;

    private final Object session;

    private final String applicationId;

    public WrapConnection(DataSource dataSource, Connection conn, Object session, String applicationId) {
        this.dataSource = dataSource;
        this.conn = conn;
        this.session = session;
        this.applicationId = applicationId;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Connection getInnerConnection() {
        return conn;
    }
}
