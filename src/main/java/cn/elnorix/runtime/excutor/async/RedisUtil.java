/*
 * Wraps one RedisTemplate built by hand in the constructor, with string keys and JDK-serialized
 * values, and exposes set with optional expiry, get, delete and pattern key lookup.
 */
package cn.elnorix.runtime.excutor.async;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis 读写(键为字符串, 值为 Java 序列化的对象)
 */
@Component
public class RedisUtil {

    private final RedisTemplate<String, Object> template = new RedisTemplate<>();

    @Autowired
    public RedisUtil(RedisConnectionFactory factory) {
        template.setConnectionFactory(factory);
        template.setKeySerializer(new StringRedisSerializer());
        // Using this class's loader lets deserialized values resolve application classes.
        template.setValueSerializer(new JdkSerializationRedisSerializer(getClass().getClassLoader()));
        // afterPropertiesSet must run after the serializers are set; it finishes initializing the
        // template before any use.
        template.afterPropertiesSet();
    }

    /** time 为过期秒数, 不大于 0 时不过期 */
    public boolean set(String key, Object value, long time) {
        if (time > 0) {
            template.opsForValue().set(key, value, time, TimeUnit.SECONDS);
        } else {
            template.opsForValue().set(key, value);
        }
        // Always true; failures surface as exceptions instead.
        return true;
    }

    public Object get(String key) {
        // A null key returns null without a Redis call.
        return key == null ? null : template.opsForValue().get(key);
    }

    public void del(String... keys) {
        for (String key : keys) {
            // Each key is deleted with its own call.
            template.delete(key);
        }
    }

    public Set<String> keys(String pattern) {
        return template.keys(pattern);
    }
}
