package cn.elnorix.common.util.cache;

public interface ICacheProvider {

    IMyCache createCache(String name, int maxElementsInMemory, boolean overflowToDisk, boolean eternal,
                         long timeToLiveSeconds, long timeToIdleSeconds);

    /** 没有该名字的缓存时返回 null (依实现而定) */
    IMyCache getCache(String name);
}
