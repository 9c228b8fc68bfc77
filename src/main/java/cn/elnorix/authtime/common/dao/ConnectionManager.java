/*
 * Gives static, parameterised access to the system H2 database through one lazily created
 * connection pool. Callers can pass their own Connection so several statements share it, or use
 * the overloads that borrow one from the pool and close it afterwards. Query results come back as
 * lists of ordered maps keyed by upper-cased column label. java.util.Date parameters are bound as
 * Timestamps so the time of day is kept.
 */
package cn.elnorix.authtime.common.dao;

import cn.elnorix.common.util.PropertyUtil;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * 系统数据库(H2)的连接, 以及带参数的查询与更新
 */
public class ConnectionManager {

    /**
     * Created on the first getConnection call and then shared by all callers; the synchronized
     * getter keeps two threads from each creating a pool.
     */
    private static JdbcConnectionPool pool;

    public static synchronized Connection getConnection() throws SQLException {
        if (pool == null) {
            String url = PropertyUtil.get("system.db.url");
            String user = PropertyUtil.get("system.db.username");
            String password = PropertyUtil.get("system.db.password");
            // Missing settings fall back to a file database under ./home/db/system with user sa
            // and an empty password.
            pool = JdbcConnectionPool.create(url != null ? url : "jdbc:h2:file:./home/db/system",
                    user != null ? user : "sa", password != null ? password : "");
        }
        return pool.getConnection();
    }

    public static List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
        // try-with-resources closes the borrowed connection, returning it to the pool, even when
        // the query throws.
        try (Connection conn = getConnection()) {
            return query(conn, sql, params);
        }
    }

    /** 每行为 列名(大写) -> 值 */
    public static List<Map<String, Object>> query(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    // Labels are upper-cased so callers can read keys such as ID or NAME in any
                    // case the database reports; a repeated label keeps the later column's value,
                    // and CLOB values are read into Strings.
                    row.put(md.getColumnLabel(i).toUpperCase(), v instanceof Clob ? rs.getString(i) : v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static int update(String sql, Object... params) throws SQLException {
        try (Connection conn = getConnection()) {
            return update(conn, sql, params);
        }
    }

    public static int update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** UPDATE table SET 列=?, ... WHERE ID=id; values 为 列 -> 值, 为空时不执行 */
    public static int updateById(String table, Object id, Map<String, ?> values) throws SQLException {
        // An empty map would otherwise build a statement with no column pairs before =?.
        if (values.isEmpty()) {
            return 0;
        }
        List<Object> params = new ArrayList<>(values.values());
        params.add(id);
        // For values {NAME=a, STATUS=1} and id 7 this runs UPDATE T SET NAME=?, STATUS=? WHERE
        // ID=? with parameters a, 1, 7; keys and values come from the same map, so their orders
        // match.
        return update("UPDATE " + table + " SET " + String.join("=?, ", values.keySet()) + "=? WHERE ID=?", params.toArray());
    }

    /** fields 中给出的字段, 按 columns(字段 -> 列) 换成 列 -> 值 */
    public static Map<String, Object> columnValues(Map<String, String> columns, Map<String, ?> fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Walks columns rather than fields, so the result follows the columns map's order and
        // fields without a mapping are dropped; a field present with a null value still yields its
        // column set to null.
        columns.forEach((field, column) -> {
            if (fields.containsKey(field)) {
                values.put(column, fields.get(field));
            }
        });
        return values;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based; a plain java.util.Date is wrapped as a Timestamp, while
            // an existing Timestamp and all other values are passed unchanged.
            ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }
}
