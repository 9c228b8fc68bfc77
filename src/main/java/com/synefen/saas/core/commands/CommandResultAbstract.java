/*
 * Base for command results that carry a success flag, fixed once through the protected
 * constructor.
 */
package com.synefen.saas.core.commands;

/**
 * 命令结果
 */
public abstract class CommandResultAbstract {

    private final boolean success;

    protected CommandResultAbstract(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
