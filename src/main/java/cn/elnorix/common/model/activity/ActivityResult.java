/*
 * Mutable wrapper around the single result object returned from running an action.
 */
package cn.elnorix.common.model.activity;

import lombok.Data;

/**
 * 操作执行结果，resultData 为结果数据（如导出的 pdf 路径）
 */
@Data
public class ActivityResult {
    private Object resultData;

    public ActivityResult(Object resultData) {
        this.resultData = resultData;
    }
}
