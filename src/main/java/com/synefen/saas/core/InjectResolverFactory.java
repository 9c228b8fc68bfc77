/*
 * Static front for InjectResolver. Each call fetches the InjectResolver bean from the Spring
 * context anew and delegates to it; nothing is cached here.
 */
package com.synefen.saas.core;

import cn.elnorix.common.util.SpringApplicationContextUtil;

/**
 * 通过 Spring 容器里的 InjectResolver 取得 bean
 */
public class InjectResolverFactory {

    public static <T> T resolve(Class<T> tClass) {
        return resolver().resolve(tClass);
    }

    public static <T> T resolve(String beanName) {
        return resolver().resolve(beanName);
    }

    private static InjectResolver resolver() {
        return (InjectResolver) SpringApplicationContextUtil.getBean(InjectResolver.class);
    }
}
