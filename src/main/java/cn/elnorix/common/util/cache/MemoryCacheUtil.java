package cn.elnorix.common.util.cache;

import cn.elnorix.common.auth.IUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存: 每个用户一块私有空间
 */
public class MemoryCacheUtil {

    private static final Map<String, Map<String, Object>> PRIVATE_SPACES = new ConcurrentHashMap<>();

    private static Map<String, Object> space(IUser user) {
        return PRIVATE_SPACES.computeIfAbsent(user.getId(), k -> new ConcurrentHashMap<>());
    }

    public static void putToPrivateSpace(String key, Object value, IUser user) {
        if (value == null) {
            space(user).remove(key);
        } else {
            space(user).put(key, value);
        }
    }

    public static Object getFromPrivateSpace(String key, IUser user) {
        return key == null ? null : space(user).get(key);
    }

    public static void removeFromPrivateSpace(String key, IUser user) {
        space(user).remove(key);
    }
}
