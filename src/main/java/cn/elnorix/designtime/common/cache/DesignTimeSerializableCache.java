package cn.elnorix.designtime.common.cache;

import cn.elnorix.designtime.storages.DesignTimeObjectWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 设计时对象的二级缓存(按键缓存查找结果); 工作空间有写入时清空
 */
public class DesignTimeSerializableCache {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static volatile boolean ready;

    private static class Entry {
        final DesignTimeObjectWrapper<?> wrapper;
        final long expiresAt;

        Entry(DesignTimeObjectWrapper<?> wrapper, long expiresAt) {
            this.wrapper = wrapper;
            this.expiresAt = expiresAt;
        }
    }

    public static boolean isReady() {
        return ready;
    }

    static void setReady(boolean value) {
        ready = value;
    }

    public static String getSecondWrapperKey(String key) {
        return "second:" + key;
    }

    /**
     * 取缓存的对象; 没有、已过期(expireSeconds)或 refresh 时由 loader 加载, 找到对象时才放入缓存
     */
    @SuppressWarnings("unchecked")
    public static <T> DesignTimeObjectWrapper<T> getDesignModelWrapper(String key, Supplier<DesignTimeObjectWrapper<T>> loader,
                                                                       int expireSeconds, boolean refresh) {
        Entry entry = CACHE.get(key);
        if (!refresh && entry != null && entry.expiresAt > System.currentTimeMillis()) {
            return (DesignTimeObjectWrapper<T>) entry.wrapper;
        }
        DesignTimeObjectWrapper<T> wrapper = loader.get();
        if (wrapper != null && wrapper.getInstance() != null) {
            CACHE.put(key, new Entry(wrapper, System.currentTimeMillis() + expireSeconds * 1000L));
        }
        return wrapper;
    }

    /**
     * 启动结束时调用: 丢弃启动过程中缓存的对象, 之后按需重新加载
     */
    public static void flush2SecondCached() {
        CACHE.clear();
    }

    public static void clear() {
        CACHE.clear();
    }
}
