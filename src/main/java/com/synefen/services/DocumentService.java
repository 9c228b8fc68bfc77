/*
 * Service contract that runs a document-creation command and returns its outcome as a
 * CreatedDocumentCommandResult.
 */
package com.synefen.services;

import com.synefen.services.commands.CreatedDocumentCommand;
import com.synefen.services.commands.results.CreatedDocumentCommandResult;

public interface DocumentService {

    /**
     * 执行
     *
     * @param command 命令
     *
     * @return
     */
    CreatedDocumentCommandResult dispatch(CreatedDocumentCommand command);
}
