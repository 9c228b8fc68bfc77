/*
 * Cache provider that wraps caches from the Spring CacheManager and reads or deletes raw keys
 * directly through a StringRedisTemplate. Each lookup wraps the named Spring cache in a MyCache,
 * which keeps WebUser values in one process-wide Caffeine cache in front of it. Outside the
 * network environment, WebUser entries evicted locally are queued, and a background task removes
 * them from the WEBUSER cache every ten minutes.
 */
package cn.elnorix.util.cache;

import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.SpringApplicationContextUtil;
import cn.elnorix.common.util.cache.ICacheProvider;
import cn.elnorix.common.util.cache.IMyCache;
import cn.elnorix.common.util.cache.IMyElement;
import cn.elnorix.common.util.cache.MethodCacheCleaner;
import cn.elnorix.common.util.cache.MyCacheManager;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 将缓存中的数据存储在redis中 在读取和删除的时候都需要连接redis
 */
 public class RedisProvider implements ICacheProvider {

     CacheManager manager = null;

     StringRedisTemplate redisTemplate;

	/**
	 * Both collaborators come from the Spring application context, so that context must already
	 * hold a CacheManager and a StringRedisTemplate bean.
	 */
	public RedisProvider() {
   		manager = (CacheManager) SpringApplicationContextUtil.getBean(CacheManager.class);
           redisTemplate = (StringRedisTemplate) SpringApplicationContextUtil.getBean(StringRedisTemplate.class);
    	}

     /**
      * Maps cache names to registered cleaners; read by getClearedNames and clearByCacheName,
      * replaced as a whole by setClearedNames.
      */
     HashMap<String,MethodCacheCleaner> clearedNames = new HashMap<String,MethodCacheCleaner>();

   	@Override
    public IMyCache createCache(String name, int maxElementsInMemory, boolean overflowToDisk, boolean eternal, long timeToLiveSeconds, long timeToIdleSeconds) {
        // The size, disk and expiry arguments are not used; the cache and its settings come from
        // the manager by name.
        Cache cache = manager.getCache(name); //从缓存管理器中获得缓存

		MyCache mycache = new MyCache(cache);
		return mycache;
	}
   	/**
   	 * 获得缓存名字为DEFAULT_CACHE的缓存
   	 */
	public IMyCache getDefaultCache() {
		return getCache("DEFAULT_CACHE");
	}
   	@Override
		public IMyCache getCache(String name) {
		
		// Returns null when the manager has no cache of that name; each call makes a new wrapper,
		// but all wrappers share the static local cache.
		Cache cache = manager.getCache(name); //缓存管理器中自带的缓存对象
		if(cache != null){
			MyCache mycache = new MyCache(cache);
			return mycache;
		}
		return null;
	}
   	/**
   	 * 具体删除每个缓存空间的缓存实现细节
   	 * @param name 缓存名字
   	 */
	public void clearCache(String name){
		Cache cache = manager.getCache(name);
        if(cache!=null){
        	cache.clear();
        }
	}
	/**
	 * 向缓存管理器查询所有缓存
	 */
	public String[] getCacheNames(){
		Collection<String> names = manager.getCacheNames();
		String[] rtns = new String[names.size()];
		int i = 0;
		for(Iterator iterator= names.iterator();iterator.hasNext();){
			String name = (String)iterator.next();
			rtns[i] = name;
			i++;
		}
		return rtns;
	}

	/**
	 * 返回所有登记了清除器的缓存名
	 */
	public String[] getClearedNames(){
		return clearedNames.keySet().toArray(new String[clearedNames.keySet().size()]);
	}
	/**
	 * 清除所有的缓存
	 */
	public void clearAll() {
		String[] cacheNames = getCacheNames();
		for (int i = 0; i < cacheNames.length; i++) {
			clearCache(cacheNames[i]);
		}
	}

	public void remove(String key) {
		// Deletes the raw Redis key, bypassing both the Spring cache and the local Caffeine cache.
		redisTemplate.delete(key);
	}


	public Set getKeys(String cacheName) {
		// Matches by prefix, so cache name "user" also returns keys of a cache named "users".
		Set keys = redisTemplate.keys(cacheName+"*");
		return keys;
	}


	public boolean clearByCacheName(String cacheName) {
        MethodCacheCleaner cleaner = clearedNames.get(cacheName);
        // A clear-all cleaner empties every cache the manager knows, not only cacheName; true
        // means that happened.
        if(cleaner!=null && cleaner.isClearAll()){
        	this.clearAll();
        	return true;
		}
		return false;
	}

	public void setClearedNames(HashMap<String, MethodCacheCleaner> clearedNames) {
		this.clearedNames = clearedNames;
	}

    static class MyCache implements IMyCache{
   		private static final Logger logger = LoggerFactory.getLogger(MyCache.class);
    	private static final boolean IS_NETWORK = PropertyUtil.IsNetworkEnvironment();
    	/**
    	 * 600 seconds, used both as the local write expiry and as the sweep period.
    	 */
    	private static final int EXPIRED_IN_SECONDS = 60 * 10; //10分钟
    	/**
    	 * Original keys of WebUser entries evicted from the local cache, waiting to be removed
    	 * from WEBUSER.
    	 */
    	private static final CopyOnWriteArrayList<Object> _removedKeys = new CopyOnWriteArrayList<Object>();
    	/**
    	 * Shared by every cache: its keys are [cache name, key], so a key of one cache never answers for another.
    	 */
    	private static com.github.benmanes.caffeine.cache.Cache<Object, Object> _caffeineLocalCache = null;
    	/**
    	 * Assigned only outside the network environment; the sweep uses it to find WEBUSER.
    	 */
    	private static ICacheProvider cacheProvider = null;
    	Cache cache = null;

		static {
			// Outside the network environment, entries expire 600 seconds after writing and
			// evicted WebUser keys are queued; inside it, the local cache only caps size at 2000
			// with soft values.
			if (IS_NETWORK == false) {
				_caffeineLocalCache = Caffeine.newBuilder().maximumSize(2000)
						// 写入10分钟后过期
						.expireAfterWrite(EXPIRED_IN_SECONDS, TimeUnit.SECONDS)
						.evictionListener((key, value, cause) -> {
							// Local keys are [cache name, key], so index 1 is the key the backing
							// cache uses.
							if (value instanceof WebUser)
								_removedKeys.add(((List<?>) key).get(1));
						})
						// 软引用
						.softValues()
						.build();
				cacheProvider = MyCacheManager
						.getProviderInstance("cn.elnorix.util.cache.RedisProvider");
			} else {
				_caffeineLocalCache = Caffeine.newBuilder().maximumSize(2000)
						// 软引用
						.softValues().build();
			}
			// 定时从WEBUSER缓存中移除本地已驱逐的用户
			Executors.newScheduledThreadPool(1).scheduleAtFixedRate(() -> {
				// Snapshot of the copy-on-write list, so keys added during a run wait for the next
				// one; runs start 1 second after class load, then every 600 seconds.
				Object[] keys = _removedKeys.toArray();
				if (keys != null) {
					IMyCache iMyCache = cacheProvider.getCache("WEBUSER");
					if (iMyCache != null)
						for (int index = 0; index < keys.length; index++) {
							Object selectedKey = keys[index];
							try {
								if (selectedKey == null)
									continue;
								iMyCache.remove(selectedKey);
								// A key leaves the queue only after a successful remove, so a
								// failed one is retried next run. Example: a WebUser under WEBUSER
								// key "u1" expires locally after 600 s, "u1" is queued, and the
								// next run evicts it from WEBUSER.
								_removedKeys.remove(selectedKey);
							} catch (Exception ex) {
								logger.error("定时清除数据:{}", selectedKey);
							}
						}
				}
			}, 1, EXPIRED_IN_SECONDS, TimeUnit.SECONDS);
		}
		
    	MyCache(Cache cache){
    		this.cache = cache;
    	}
    	@Override
		public IMyElement get(Object key) {
    		// Rejected early because List.of refuses null elements when building the local key.
    		if(key == null)
    			return null;
    		try{
    			Object value = _caffeineLocalCache.getIfPresent(List.of(cache.getName(), key));
    			if(value == null) {
    				Cache.ValueWrapper element = cache.get(key);
					if(element==null)
						return null;
					// Only WebUser values are copied locally on a miss; other values are read from
					// the backing cache on every get.
					if(element.get() instanceof WebUser)
						_caffeineLocalCache.put(List.of(cache.getName(), key),element.get());
					return new MyElement(key, element.get());
    			}
				return new MyElement(key,value);
    		}catch (Exception ex){
    			// Any failure, local or backing, is reported as a miss.
    			ex.printStackTrace();
    			return null;
			}
    	}

		public void put(IMyElement element) {
			if(element.getValue() instanceof WebUser) {
				try {
					_caffeineLocalCache.put(List.of(cache.getName(), element.getKey()),element.getValue());
				}catch (Exception ex){
					// A null key makes List.of throw; with a non-null key, any stale local entry
					// is dropped before the backing put.
					if(element.getKey()!=null)
						_caffeineLocalCache.invalidate(List.of(cache.getName(), element.getKey()));
				}
			}
			// Runs for every value, whether or not it was cached locally.
			cache.put(element.getKey(), element.getValue());
		}

		@Override
		public void put(Object key, Object value) {
			MyElement element = new MyElement(key,value);
			this.put(element);
		}
		@Override
		public void remove(Object key) {
			_caffeineLocalCache.invalidate(List.of(cache.getName(), key));
			cache.evict(key);
		}

		public void clear(){
			// Invalidates the shared local cache for every cache name, not only this one.
			_caffeineLocalCache.invalidateAll();
			cache.clear();
		}
    }
    static class MyElement implements IMyElement{
    	Object key = null;
    	Object value = null;
    	MyElement(Object key, Object value){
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
