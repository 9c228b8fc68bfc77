/*
 * Orders three steps by declaration, and executable compares their ordinals.
 */
package com.synefen.enums;

/**
 * 按钮执行的步骤, 按执行顺序排列
 */
public enum ActionStep {
    BeforeAction, ActionCore, AfterAction;

    /**
     * 从本步骤出发时, 该步骤是否还要执行
     */
    public boolean executable(ActionStep step) {
        // True when step is this one or a later one, e.g. ActionCore.executable(AfterAction) is
        // true.
        return step.ordinal() >= this.ordinal();
    }
}
