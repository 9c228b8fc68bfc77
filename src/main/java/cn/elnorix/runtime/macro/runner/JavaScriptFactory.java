/*
 * Keeps one JavaScriptRunner per session and application, keyed "sessionId|applicationId".
 * computeIfAbsent builds each runner once, even under concurrent calls, and clear drops them all.
 */
package cn.elnorix.runtime.macro.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个会话在每个应用中一个脚本运行器
 */
public class JavaScriptFactory {

    private static final Map<String, IRunner> RUNNERS = new ConcurrentHashMap<>();

    public static IRunner getInstance(String sessionId, String applicationId) {
        return RUNNERS.computeIfAbsent(sessionId + "|" + applicationId,
                k -> new JavaScriptRunner(sessionId, applicationId));
    }

    public static void clear() {
        RUNNERS.clear();
    }
}
