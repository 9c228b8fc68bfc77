/*
 * Serializable value object with no fields beyond those ValueObject provides.
 */
package cn.elnorix.runtime.scheduler.ejb;

import cn.elnorix.common.model.ValueObject;

/**
 * 定时任务的触发器 (TriggerVOWrapper 携带它)
 */
public class TriggerVO extends ValueObject {

    private static final long serialVersionUID = 1L;
}
