package cn.elnorix.designtime.common.cache;

import cn.elnorix.common.Environment;

import java.io.File;

/**
 * 设计时缓存的初始化
 */
public class DesignTimeIndexCacheManager {

    private static final DesignTimeIndexCacheManager INSTANCE = new DesignTimeIndexCacheManager();

    public static DesignTimeIndexCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * 工作空间存在时清空并启用二级缓存
     */
    public void init(int level) {
        DesignTimeSerializableCache.clear();
        DesignTimeSerializableCache.setReady(level > 0 && new File(Environment.getInstance().getWorkspaceRootPath()).isDirectory());
    }
}
