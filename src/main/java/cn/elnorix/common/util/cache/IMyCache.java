package cn.elnorix.common.util.cache;

public interface IMyCache {

    /** 没有该键时返回 null; 缓存了 null 值时返回值为 null 的元素 */
    IMyElement get(Object key);

    void put(Object key, Object value);

    void remove(Object key);
}
