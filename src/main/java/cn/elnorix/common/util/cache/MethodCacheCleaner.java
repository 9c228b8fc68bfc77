package cn.elnorix.common.util.cache;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 登记在某个缓存名下的清除器; clearAll 为 true 时清除全部缓存
 */
@Getter
@AllArgsConstructor
public class MethodCacheCleaner {

    private boolean clearAll;
}
