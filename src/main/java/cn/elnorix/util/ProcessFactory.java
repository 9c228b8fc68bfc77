/*
 * Hands out one cached implementation per interface and application id. It tries the class named
 * by the interface name plus Bean, then plus Impl, preferring a constructor that takes the
 * application id. Failing those, it uses the type itself if it is concrete, and otherwise a Spring
 * bean. createProcess runs the same lookup with a null application id.
 */
package cn.elnorix.util;

import cn.elnorix.common.util.SpringApplicationContextUtil;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 业务接口的实现: 同包下 接口名+"Bean" 或 接口名+"Impl" 的类, 否则类本身(具体类时)或 Spring 中该类型的 bean.
 * 运行时(应用)业务对象按应用各建一个.
 */
public class ProcessFactory {

    private static final Map<String, Object> PROCESSES = new ConcurrentHashMap<>();

    public static <T> T createProcess(Class<T> iface) throws Exception {
        return createRuntimeProcess(iface, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createRuntimeProcess(Class<T> iface, String applicationId) throws Exception {
        // FlowRuntimeService with application a1 gives the key "...FlowRuntimeService@a1", and a
        // null id gives "...@null", so each application gets its own instance.
        String key = iface.getName() + "@" + applicationId;
        Object process = PROCESSES.get(key);
        if (process == null) {
            process = newInstance(iface, applicationId);
            PROCESSES.put(key, process);
        }
        return (T) process;
    }

    private static Object newInstance(Class<?> iface, String applicationId) throws Exception {
        for (String suffix : new String[]{"Bean", "Impl"}) {
            Class<?> clazz;
            try {
                clazz = Class.forName(iface.getName() + suffix);
            } catch (ClassNotFoundException e) {
                // A missing class moves on to the next suffix.
                continue;
            }
            if (applicationId != null) {
                try {
                    return clazz.getConstructor(String.class).newInstance(applicationId);
                } catch (NoSuchMethodException ignore) {
                }
            }
            // Reached with a null application id, or when the class has no String constructor; a
            // class that also lacks a no-arg constructor throws NoSuchMethodException.
            return clazz.getConstructor().newInstance();
        }
        if (!iface.isInterface() && !Modifier.isAbstract(iface.getModifiers())) {
            return iface.getConstructor().newInstance();
        }
        // Last resort for interfaces and abstract types that have no Bean or Impl class.
        return SpringApplicationContextUtil.getBean(iface);
    }
}
