/*
 * In-process named caches built on Caffeine. createCache builds a cache once per name; a repeated
 * name returns the existing cache and ignores the new settings. getCache returns null for an
 * unknown name. Stored values are wrapped in elements, so a stored null is told apart from a miss,
 * which get reports as null.
 */
package cn.elnorix.common.util.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 进程内缓存 (以 Caffeine 实现): 每个缓存有容量、存活时间和空闲时间; 值可为 null
 */
public class EhcacheProvider implements ICacheProvider {

    private final Map<String, IMyCache> caches = new ConcurrentHashMap<>();

    @Override
    public IMyCache createCache(String name, int maxElementsInMemory, boolean overflowToDisk, boolean eternal,
                                long timeToLiveSeconds, long timeToIdleSeconds) {
        return caches.computeIfAbsent(name, n -> {
            Caffeine<Object, Object> builder = Caffeine.newBuilder().maximumSize(maxElementsInMemory);
            // Eternal caches, and times of zero or less, get no expiry. For example, ttl 600 and
            // tti 60 evict an entry 10 minutes after it is written or 1 minute after its last
            // access, whichever comes first.
            if (!eternal && timeToLiveSeconds > 0) {
                builder.expireAfterWrite(timeToLiveSeconds, TimeUnit.SECONDS);
            }
            if (!eternal && timeToIdleSeconds > 0) {
                builder.expireAfterAccess(timeToIdleSeconds, TimeUnit.SECONDS);
            }
            return new LocalCache(builder.build());
        });
    }

    @Override
    public IMyCache getCache(String name) {
        return caches.get(name);
    }

    /** 销毁全部缓存 */
    public void destory() {
        // Entries are invalidated before the map is cleared, so callers that still hold a cache
        // find it empty.
        caches.values().forEach(c -> ((LocalCache) c).cache.invalidateAll());
        caches.clear();
    }

    static class LocalCache implements IMyCache {
        final Cache<Object, IMyElement> cache;

        LocalCache(Cache<Object, IMyElement> cache) {
            this.cache = cache;
        }

        @Override
        public IMyElement get(Object key) {
            // A null key returns null instead of reaching Caffeine, which rejects null keys.
            return key == null ? null : cache.getIfPresent(key);
        }

        @Override
        public void put(Object key, Object value) {
            cache.put(key, new Element(key, value));
        }

        @Override
        public void remove(Object key) {
            cache.invalidate(key);
        }
    }

    static class Element implements IMyElement {
        final Object key;
        final Object value;

        Element(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Object getKey() {
            return key;
        }
    }
}
