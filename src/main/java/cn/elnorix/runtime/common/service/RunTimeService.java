/*
 * Contract for loading a runtime business object by its id.
 */
package cn.elnorix.runtime.common.service;

/**
 * 运行时业务对象服务
 */
public interface RunTimeService<T> {

    T doView(String id) throws Exception;
}
