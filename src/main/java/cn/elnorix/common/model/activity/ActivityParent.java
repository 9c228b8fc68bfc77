/*
 * Implemented by design objects that hold actions, so an action can be found by its id.
 */
package cn.elnorix.common.model.activity;

/**
 * 带按钮(操作)的设计时对象, 如表单与视图
 */
public interface ActivityParent {

    Activity findActivity(String id);
}
