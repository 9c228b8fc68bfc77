package cn.elnorix.designtime.storages;

import java.io.Serializable;

/**
 * 缓存中的设计时对象(对象可为空, 表示没有找到)
 */
public class DesignTimeObjectWrapper<T> implements Serializable {

    private final T instance;

    private DesignTimeObjectWrapper(T instance) {
        this.instance = instance;
    }

    public static <T> DesignTimeObjectWrapper<T> create(T instance) {
        return new DesignTimeObjectWrapper<>(instance);
    }

    public T getInstance() {
        return instance;
    }
}
