/*
 * Collects script log lines per session in a static map of copy-on-write lists; addMessage appends
 * and deleteMessages drops a session's list. A line is kept only for a session in debug mode, or
 * when the print switch is on. On a request thread the same list object is also stored in the
 * current HTTP session.
 */
package com.synefen.saas.core.logs;

import cn.elnorix.runtime.macro.runner.DebugGui;

import com.synefen.saas.core.InjectResolverFactory;
import com.synefen.saas.core.components.FeatureOptionChecker;
import com.synefen.saas.core.components.SessionProvider;
import com.synefen.saas.logging.LoggerProviderImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按会话收集脚本日志; 在请求线程里, 同一列表也放在该会话的 DEBUG_SESSION 属性中 (macro/log 读取)
 */
public class SysLogProvider {

    public static final String DEBUG_SESSION = "DEBUG_SESSION";

    private static final Logger logger = LoggerFactory.getLogger(SysLogProvider.class);

    /**
     * A session's list keeps growing until deleteMessages is called for it.
     */
    private static final Map<String, List<LoggerEventMessage>> MESSAGES = new ConcurrentHashMap<>();

    /** 脚本输出一条日志: 会话在调试模式或开启了日志开关时收集 */
    public static void addMessage(String sessionId, String message) {
        logger.debug("[{}] {}", sessionId, message);
        // Every message goes to the debug logger first. A null sessionId is never collected.
        if (sessionId == null || !(DebugGui.isDebugModule(sessionId)
                || FeatureOptionChecker.isEnable(LoggerProviderImpl.JDBC_APPENDER_ENABLED_PRINT_FLAG))) {
            return;
        }
        // Copy-on-write lets readers iterate the list while other calls keep appending.
        List<LoggerEventMessage> list = MESSAGES.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>());
        list.add(new LoggerEventMessage(sessionId, message, new Date()));
        SessionProvider sessionProvider = InjectResolverFactory.resolve(SessionProvider.class);
        // Off a request thread there is no session, and setAttribute would throw.
        if (sessionProvider.isActive()) {
            sessionProvider.setAttribute(DEBUG_SESSION, list);
        }
    }

    public static void deleteMessages(String sessionId) {
        // Only the map entry is removed; a list already put into an HTTP session stays there.
        MESSAGES.remove(sessionId);
    }
}
