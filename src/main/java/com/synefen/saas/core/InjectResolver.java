package com.synefen.saas.core;

/**
 * 让非 Spring 管理的类取得 Spring 的 bean (实现见 MyappsMvcConfig.injectResolver)
 */
public interface InjectResolver {

    <T> T resolve(Class<T> tClass);

    <T> T resolve(String beanName);
}
