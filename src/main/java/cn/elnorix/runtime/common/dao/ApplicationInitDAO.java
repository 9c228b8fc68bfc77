/*
 * Creates an application's own tables by reading a SQL script from the classpath and running it
 * statement by statement on the wrapped connection. The connection is closed afterwards, so each
 * instance can run initTables only once.
 */
package cn.elnorix.runtime.common.dao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * 建应用自己的表: 运行 classpath 中的 sql/application.sql (语句以行末的 ';' 分隔), 完成后关闭连接
 */
public class ApplicationInitDAO {

    private final WrapConnection conn;

    public ApplicationInitDAO(WrapConnection conn) {
        this.conn = conn;
    }

    public void initTables() throws Exception {
        String sql;
        try (InputStream in = new ClassPathResource("sql/application.sql").getInputStream()) {
            sql = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
        // Listing the field as a resource closes the connection even when a statement fails.
        try (WrapConnection c = conn; Statement stmt = c.createStatement()) {
            // Splits only at a ';' followed by nothing but whitespace up to a line break or the
            // end, so a semicolon in the middle of a line stays inside its statement.
            for (String statement : sql.split(";\\s*(\\r?\\n|$)")) {
                // Chunks that are blank or contain only '--' comment lines are skipped. Other
                // statements run with their comments still in them.
                if (!statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                    stmt.execute(statement);
                }
            }
        }
    }
}
