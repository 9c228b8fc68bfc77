/*
 * Reads and writes SyncLog rows in T_SYNC_LOG through ConnectionManager's static helpers, one
 * statement per call.
 */
package com.almevio.sync.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;

import com.almevio.sync.model.log.SyncLog;

import java.sql.SQLException;

/**
 * 同步日志在系统库表 T_SYNC_LOG 中的读写
 */
public class SyncLogDao {

    public boolean isExsit(String id) throws SQLException {
        // True when at least one row has this ID.
        return !ConnectionManager.query("SELECT 1 FROM T_SYNC_LOG WHERE ID=?", id).isEmpty();
    }

    public void create(SyncLog log) throws SQLException {
        // Parameters follow the same order as in update, with ID last, so both statements bind the
        // same list of getters.
        ConnectionManager.update("INSERT INTO T_SYNC_LOG (ACTION,CONTENT,STATUS,MESSAGE,LASTMODIFIED,ID) VALUES (?,?,?,?,?,?)",
                log.getAction(), log.getContent(), log.getStatus(), log.getMessage(), log.getLastModified(), log.getId());
    }

    public void update(SyncLog log) throws SQLException {
        ConnectionManager.update("UPDATE T_SYNC_LOG SET ACTION=?,CONTENT=?,STATUS=?,MESSAGE=?,LASTMODIFIED=? WHERE ID=?",
                log.getAction(), log.getContent(), log.getStatus(), log.getMessage(), log.getLastModified(), log.getId());
    }
}
