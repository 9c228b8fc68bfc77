package com.almevio.sync.model.log;

import java.util.Date;

import lombok.Data;

/**
 * 同步日志, 存于系统库 T_SYNC_LOG
 */
@Data
public class SyncLog {

    private String id;

    /** create, update 或 delete */
    private String action;

    private String content;

    private String status;

    private String message;

    private Date lastModified;
}
