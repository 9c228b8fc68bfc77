package com.almevio.sync.service;

import com.almevio.sync.model.DataOperation;

/**
 * Sync service interface. 
 *
 */
public interface SyncService {
	
	/**
	 * Sync data.
	 * @param ops the data operation
	 * @throws Exception
	 */
	void syncData(DataOperation ops) throws Exception;
	
}
