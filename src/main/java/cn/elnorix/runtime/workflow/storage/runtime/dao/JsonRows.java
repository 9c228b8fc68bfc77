/*
 * Turns query rows into objects: each row's CONTENT column holds one object's JSON, which is
 * parsed into the requested type, and first picks the head of such a list.
 */
package cn.elnorix.runtime.workflow.storage.runtime.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 流程运行表的读: 每行的对象以 JSON 存于 CONTENT 列, 查询所需的列另存
 */
class JsonRows {

    /**
     * Runs sql with params through ConnectionManager and reads only CONTENT from each row,
     * ignoring any other selected columns; the list keeps the order the rows came back in.
     */
    static <T> List<T> query(Connection conn, Class<T> type, String sql, Object... params) throws Exception {
        List<T> result = new ArrayList<>();
        for (Map<String, Object> row : ConnectionManager.query(conn, sql, params)) {
            result.add(JSON.parseObject((String) row.get("CONTENT"), type));
        }
        return result;
    }

    /**
     * Returns null on an empty list, so a caller expecting at most one row gets null rather than
     * an exception.
     */
    static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
