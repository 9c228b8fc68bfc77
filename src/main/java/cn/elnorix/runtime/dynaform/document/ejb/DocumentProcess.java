/*
 * Contract for one application's document operations: creating a document from a form, saving,
 * updating, removing, validating, deciding who may save, storing sorted file lists, and
 * controlling a transaction.
 */
package cn.elnorix.runtime.dynaform.document.ejb;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.runtime.common.service.RunTimeService;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;

import java.util.Collection;

/**
 * 一个应用的文档业务
 */
public interface DocumentProcess extends RunTimeService<Document> {

    Document doNew(Form form, IUser user, ParamsTable params) throws Exception;

    void doCreateOrUpdate(Document doc, IUser user) throws Exception;

    /**
     * validate 时先校验, 不通过则抛出; checkVersions 时库中版本已变则抛出
     */
    void doUpdate(Document doc, boolean validate, boolean checkVersions) throws Exception;

    void doRemove(String id) throws Exception;

    Collection<ValidateMessage> doValidate(Document doc, ParamsTable params, IUser user) throws Exception;

    /**
     * 用户能否保存文档: 没有流程(或流程暂存)时能, 否则须为当前节点的审批人
     */
    boolean isDocSaveUser(Document doc, ParamsTable params, IUser user) throws Exception;

    /**
     * 保存文件字段排序后的文件列表, 返回 {"datas": 文件列表}
     */
    String updateFileSorting(String docId, String formId, String itemName, String itemValue) throws Exception;

    /**
     * Begin, commit and rollback work as a group; a begin should be followed by one commit or one
     * rollback so that auto-commit is restored.
     */
    void beginTransaction() throws Exception;

    void commitTransaction() throws Exception;

    void rollbackTransaction() throws Exception;
}
