/*
 * Database connection settings: a JDBC URL, an account and an optional type name. Each call to
 * getSqlDataSource or getConnection builds a new hutool SimpleDataSource from the current fields.
 * None of the derived getters are written to JSON.
 */
package cn.elnorix.common.model.datasource;

import cn.elnorix.common.model.ValueObject;
import cn.hutool.db.ds.simple.SimpleDataSource;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Getter;
import lombok.Setter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 设计时数据源: 保存 JDBC 地址与账号, 默认 H2
 */
@Getter
@Setter
public class DataSource extends ValueObject {

    private String name;

    private String url;

    private String username;

    private String password;

    /** 数据库类型名, 未设置时按 JDBC 地址判断 */
    private String dbType;

    @JSONField(serialize = false)
    public javax.sql.DataSource getSqlDataSource() {
        return new SimpleDataSource(url, username, password);
    }

    @JSONField(serialize = false)
    public Connection getConnection() throws SQLException {
        return getSqlDataSource().getConnection();
    }

    @JSONField(serialize = false)
    public String getDbTypeName() {
        if (dbType != null && !dbType.isEmpty()) {
            return dbType;
        }
        // With no type set, a URL that starts with jdbc:dm: gives DM. Any other URL, a null one
        // included, gives H2.
        return url != null && url.startsWith("jdbc:dm:") ? "DM" : "H2";
    }
}
