package com.synefen.saas.logging;

/**
 * 脚本日志的设置
 */
public class LoggerProviderImpl {

    /** 设置项 (也是 Cookie 名): 为 true 时, 不在调试模式的会话也收集脚本日志 */
    public static final String JDBC_APPENDER_ENABLED_PRINT_FLAG = "jdbcAppenderEnabledPrint";
}
