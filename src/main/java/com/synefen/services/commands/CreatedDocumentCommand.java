/*
 * Immutable bundle of the inputs for submitting a document. Lombok makes a static create that
 * takes the fields in declared order, so reordering the fields changes the argument order for
 * every caller.
 */
package com.synefen.services.commands;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;

import com.synefen.enums.ActionStep;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 提交文档的命令: 请求包体、应用、按钮、参数、用户与开始步骤
 */
@Getter
@AllArgsConstructor(staticName = "create")
public class CreatedDocumentCommand {

    private final String content;

    private final String appId;

    private final String actId;

    private final ParamsTable params;

    private final IUser user;

    private final ActionStep step;
}
