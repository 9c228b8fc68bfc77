/*
 * One collected script log line: session, text and time. Lombok supplies the accessors and a
 * constructor that takes the fields in declared order.
 */
package com.synefen.saas.core.logs;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一条脚本日志
 */
@Data
@AllArgsConstructor
public class LoggerEventMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionId;

    private String message;

    private Date time;
}
