package cn.elnorix.runtime.workflow.storage.runtime.dao;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程运行表的读写: 每行的对象以 JSON 存于 CONTENT 列, 查询所需的列另存
 */
class JsonRows {

    static void execute(Connection conn, String sql, Object... params) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            stmt.executeUpdate();
        }
    }

    static <T> List<T> query(Connection conn, Class<T> type, String sql, Object... params) throws Exception {
        List<T> result = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(JSON.parseObject(rs.getString("CONTENT"), type));
                }
            }
        }
        return result;
    }

    static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    static java.sql.Timestamp time(java.util.Date date) {
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }
}
