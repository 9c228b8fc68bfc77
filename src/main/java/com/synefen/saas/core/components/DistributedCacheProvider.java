package com.synefen.saas.core.components;

import org.springframework.stereotype.Component;

/**
 * 分布式缓存的 bean, UserController 注入它但不调用任何成员
 */
@Component
public class DistributedCacheProvider {
}
