/*
 * Upserts a sync log through a new DAO on each call, choosing update or create by whether the
 * log's id already exists.
 */
package com.almevio.sync.service;

import com.almevio.sync.dao.SyncLogDao;
import com.almevio.sync.model.log.SyncLog;

public class SyncLogService {

	public static void createOrUpdate(SyncLog syncLog) {
        try {
            SyncLogDao syncLogDao = new SyncLogDao();
            if(syncLogDao.isExsit(syncLog.getId())) {
                syncLogDao.update(syncLog);
            } else {
            	syncLogDao.create(syncLog);
            }
        } catch (Exception ex) {
            // Exceptions stop here and are only printed, so the caller gets no failure signal.
            ex.printStackTrace();
        }
    }

}
