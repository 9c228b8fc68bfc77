/*
 * Supplies the application's CacheManager, backed by Redis through the given connection factory
 * and built with RedisCacheManager's default configuration.
 */
package cn.elnorix.util.cache;

import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * RedisProvider 所用的 CacheManager: 缓存存在 Redis 中, 键为 "缓存名::键"
 */
@Configuration
public class RedisCacheConfig {

    @Bean
    public CacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        return RedisCacheManager.create(connectionFactory);
    }
}
