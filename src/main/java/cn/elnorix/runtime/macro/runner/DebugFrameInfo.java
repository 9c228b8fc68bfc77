/*
 * Snapshot returned by DebugGui, built fresh by Dim.info under the session lock.
 */
package cn.elnorix.runtime.macro.runner;

import java.util.Map;

import lombok.Data;

/**
 * 一个会话的调试状态: 是否开启调试、脚本是否在运行、暂停处的脚本、行号和变量
 */
@Data
public class DebugFrameInfo {

    private String sessionId;

    private boolean debug;

    private boolean running;

    private boolean suspended;

    /** 已请求在下一行暂停 */
    private boolean breakPending;

    private String sourceName;

    /**
     * Set only while suspended; otherwise stays 0.
     */
    private int lineNumber;

    private String source;

    private Map<String, String> variables;
}
