package cn.elnorix.runtime.common.service;

/**
 * 运行时读取设计时文件对象(如报表、图表)的服务的共同类型
 *
 * @param <T> 对象类型
 */
public interface RunTimeFileService<T> {
}
