package com.almevio.sync.model;

/**
 * 一次数据同步操作 (SyncService.syncData 的参数); 项目中没有调用方读取它的成员
 */
public class DataOperation {
}
