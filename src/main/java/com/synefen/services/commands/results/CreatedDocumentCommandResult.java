/*
 * Outcome of a document-creation command: a success flag passed to the base class, the resulting
 * Resource and the ActionStep that ran. Factories build it directly or translate an action result.
 */
package com.synefen.services.commands.results;

import cn.elnorix.common.controller.Resource;

import com.synefen.dtos.ExecuteActionResultDto;
import com.synefen.enums.ActionStep;
import com.synefen.saas.core.commands.CommandResultAbstract;

/**
 * 创建文档命令结果
 */
public class CreatedDocumentCommandResult extends CommandResultAbstract {

    /**
     * Resource produced by the command; it can be null, as the null-action path in result shows.
     */
    private final Resource result;

    private final ActionStep executedStep;

    protected CreatedDocumentCommandResult(boolean success, Resource result, ActionStep executedStep) {
        super(success);
        this.result = result;
        this.executedStep = executedStep;
    }

    public static CreatedDocumentCommandResult success(Resource result, ActionStep executedStep) {
        return new CreatedDocumentCommandResult(true, result, executedStep);
    }

    public static CreatedDocumentCommandResult error(Resource result, ActionStep executedStep) {
        return new CreatedDocumentCommandResult(false, result, executedStep);
    }

    /**
     * Sets the same fields as error: the success flag is false and the given resource is attached.
     */
    public static CreatedDocumentCommandResult message(Resource result, ActionStep executedStep) {
        return new CreatedDocumentCommandResult(false, result, executedStep);
    }

    /**
     * A null action result gives an error with no resource; only result type OK gives success, and
     * any other type gives error, both carrying the action's data.
     */
    public static CreatedDocumentCommandResult result(ExecuteActionResultDto actionResult, ActionStep executedStep) {
        if (actionResult == null) return CreatedDocumentCommandResult.error(null, executedStep);
        switch (actionResult.getResultType()) {
            case OK:
                return CreatedDocumentCommandResult.success(actionResult.getData(), executedStep);
            default:
                return CreatedDocumentCommandResult.error(actionResult.getData(), executedStep);
        }
    }

    public Resource getResult() {
        return result;
    }

    public ActionStep getExecutedStep() {
        return executedStep;
    }
}
