/*
 * Serializable holder that pairs a scheduler TriggerVO with a deleted flag; Lombok's @Data
 * generates the accessors.
 */
package com.synefen.dtos;

import cn.elnorix.runtime.scheduler.ejb.TriggerVO;
import lombok.Data;

import java.io.Serializable;

/**
 * 触发器包装器
 */
@Data
public class TriggerVOWrapper implements Serializable {

    private TriggerVO triggerVO;
    private boolean deleted;

    /**
     * Builds a wrapper through the generated setters and stores the trigger as passed, including
     * null.
     */
    public static TriggerVOWrapper create(TriggerVO triggerVO, boolean deleted) {
        TriggerVOWrapper wrapper = new TriggerVOWrapper();
        wrapper.setTriggerVO(triggerVO);
        wrapper.setDeleted(deleted);
        return wrapper;
    }
}
