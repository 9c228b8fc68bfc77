/*
 * Immutable pair of a result kind and a Resource payload, built only through create.
 */
package com.synefen.dtos;

import cn.elnorix.common.controller.Resource;

/**
 * 按钮某一步的执行结果
 */
public class ExecuteActionResultDto {

    public enum ActionResultType {OK, Message, Error}

    private final ActionResultType resultType;

    private final Resource data;

    private ExecuteActionResultDto(ActionResultType resultType, Resource data) {
        this.resultType = resultType;
        this.data = data;
    }

    /**
     * The only way to build an instance. Neither argument is checked, so data may be null.
     */
    public static ExecuteActionResultDto create(ActionResultType resultType, Resource data) {
        return new ExecuteActionResultDto(resultType, data);
    }

    public ActionResultType getResultType() {
        return resultType;
    }

    public Resource getData() {
        return data;
    }
}
