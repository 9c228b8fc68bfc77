/*
 * Spring stores its application context in a static field when this component is created. Code
 * outside Spring can then fetch beans by type.
 */
package cn.elnorix.common.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 供非 Spring 管理的类获取 Spring 的 bean
 */
@Component
public class SpringApplicationContextUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static Object getBean(Class<?> type) {
        // Calling this before Spring has set the context throws NullPointerException.
        return context.getBean(type);
    }
}
