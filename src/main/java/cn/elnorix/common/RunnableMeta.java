/*
 * Identifies the element that owns a running script by its id and name.
 */
package cn.elnorix.common;

/**
 * 可执行脚本的元素(按钮、字段、接口等), 脚本运行时用于标识脚本出处
 */
public interface RunnableMeta {

    String getId();

    String getName();
}
