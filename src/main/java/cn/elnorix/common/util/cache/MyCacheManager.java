package cn.elnorix.common.util.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存提供者的单例, 按类名各建一个; 默认为本地缓存 EhcacheProvider
 */
public class MyCacheManager {

    private static final Map<String, ICacheProvider> PROVIDERS = new ConcurrentHashMap<>();

    public static ICacheProvider getProviderInstance() {
        return getProviderInstance(EhcacheProvider.class.getName());
    }

    public static ICacheProvider getProviderInstance(String className) {
        ICacheProvider provider = PROVIDERS.get(className);
        if (provider == null) {
            synchronized (PROVIDERS) {
                provider = PROVIDERS.get(className);
                if (provider == null) {
                    try {
                        provider = (ICacheProvider) Class.forName(className).getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new IllegalStateException("无法创建缓存提供者: " + className, e);
                    }
                    PROVIDERS.put(className, provider);
                }
            }
        }
        return provider;
    }
}
