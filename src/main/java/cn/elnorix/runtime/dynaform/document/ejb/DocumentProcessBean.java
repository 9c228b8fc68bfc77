/*
 * Carries out document operations for one application through a prototype-scoped document DAO. The
 * DAO is fetched from Spring and given the application's current connection on every call. Reads
 * return serialized copies, writes stamp the modification time and advance the version counter,
 * and validation checks required fields before running per-field validation scripts. The
 * transaction methods switch auto-commit on the connection returned by the same lookup the DAO
 * uses, so saves made between begin and commit or rollback are grouped.
 */
package cn.elnorix.runtime.dynaform.document.ejb;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.exception.OBPMValidateException;
import cn.elnorix.common.util.SpringApplicationContextUtil;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.document.dao.AbstractDocStaticTblDAO;
import cn.elnorix.runtime.dynaform.document.dao.DmDocStaticTblDAO;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormField;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.runtime.workflow.engine.StateMachine;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

public class DocumentProcessBean implements DocumentProcess {

    private final String applicationId;

    public DocumentProcessBean(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * 线程上本应用的连接
     */
    protected WrapConnection getConnection() throws Exception {
        return PersistenceUtils.getConnection(applicationId);
    }

    protected AbstractDocStaticTblDAO getDAO() throws Exception {
        // Each call gets a new DAO instance because the bean is prototype-scoped. Taking it from
        // Spring instead of constructing it lets the container-managed aspect apply.
        AbstractDocStaticTblDAO dao = (AbstractDocStaticTblDAO) SpringApplicationContextUtil.getBean(DmDocStaticTblDAO.class);
        // The connection must be set before any DAO call. Each getDAO call binds the DAO to
        // whatever connection the lookup returns at that moment.
        dao.setConnection(getConnection());
        return dao;
    }

    /**
     * 文档的副本: DAO 返回的是缓存中共用的文档, 调用方改动副本不影响缓存
     */
    @Override
    public Document doView(String id) throws Exception {
        // A blank id skips the DAO lookup and yields null.
        Document doc = StringUtil.isBlank(id) ? null : (Document) getDAO().find(id);
        return doc == null ? null : (Document) SerializationUtils.clone(doc);
    }

    @Override
    public Document doNew(Form form, IUser user, ParamsTable params) throws Exception {
        // The form fills the new document. The application id is then overwritten with this
        // process's id, whatever the form set.
        Document doc = form.createDocument(params, user);
        doc.setApplicationid(applicationId);
        return doc;
    }

    @Override
    public void doCreateOrUpdate(Document doc, IUser user) throws Exception {
        AbstractDocStaticTblDAO dao = getDAO();
        // The timestamp is set first, so a newly created document gets the same instant for
        // created and lastmodified.
        doc.setLastmodified(new Date());
        if (StringUtil.isBlank(doc.getApplicationid())) {
            doc.setApplicationid(applicationId);
        }
        // Whether the row exists, not the version number, decides between update and insert, so a
        // document whose id is not yet stored is created.
        if (dao.isExist(doc.getId())) {
            // A negative version is raised to 0 before incrementing: -3 becomes 1 and 4 becomes 5.
            doc.setVersions(Math.max(doc.getVersions(), 0) + 1);
            dao.update(doc);
        } else {
            // Only new documents take their author from the user. Updates keep their existing
            // author and never read user, so user may be null only on that path.
            doc.setAuthor(user.getId());
            doc.setCreated(doc.getLastmodified());
            doc.setVersions(1);
            dao.create(doc);
        }
    }

    @Override
    public void doUpdate(Document doc, boolean validate, boolean checkVersions) throws Exception {
        if (validate) {
            // Validation runs with empty parameters and no user, so scripts see no request values
            // and a null session. Only the first message is raised.
            Collection<ValidateMessage> errors = doValidate(doc, new ParamsTable(), null);
            if (!errors.isEmpty()) {
                throw new OBPMValidateException(errors.iterator().next().getErrmessage());
            }
        }
        AbstractDocStaticTblDAO dao = getDAO();
        // The stored version must equal the one the caller holds. For example, a caller holding 3
        // against a stored 4 means someone saved in between.
        if (checkVersions && dao.findVersions(doc.getId()) != doc.getVersions()) {
            throw new OBPMValidateException("文档已被他人修改");
        }
        doc.setLastmodified(new Date());
        // After the update the caller's object carries the new version, ready for the next checked
        // update.
        doc.setVersions(doc.getVersions() + 1);
        dao.update(doc);
    }

    @Override
    public void doRemove(String id) throws Exception {
        getDAO().remove(id);
    }

    /**
     * 必填字段不能为空; 校验脚本返回非空字符串即为该字段的错误提示
     */
    @Override
    public Collection<ValidateMessage> doValidate(Document doc, ParamsTable params, IUser user) throws Exception {
        List<ValidateMessage> errors = new ArrayList<>();
        // If the form cannot be found there is nothing to check, and the empty list means valid.
        Form form = doc.getForm();
        if (form == null) {
            return errors;
        }
        for (FormField field : form.dataFields()) {
            Object value = doc.getItemValue(field.getName());
            // A required field that is missing or only whitespace gets one message and its script
            // is skipped. A non-required empty field still runs its script.
            if (field.isRequired() && (value == null || value.toString().trim().isEmpty())) {
                errors.add(new ValidateMessage(field.getName(), field.labelOrName() + "不能为空"));
            } else if (!StringUtil.isBlank(field.getValidateScript())) {
                // A runner is obtained for each scripted field and initialised with the document,
                // parameters, user and the error list being built.
                IRunner runner = JavaScriptFactory.getInstance(user != null ? user.getSessionid() : null, applicationId);
                runner.initBSFManager(doc, params, user, errors);
                // The label has the form Form(id).formName.fieldName.validateScript, for example
                // Form(f1).Leave.days.validateScript.
                Object msg = runner.run(field, "Form(" + form.getId() + ")." + form.getName() + "."
                        + field.getName() + ".validateScript", field.getValidateScript());
                // Only a non-blank String result counts as a failure. A null result, a result of
                // another type, or whitespace all pass.
                if (msg instanceof String && !((String) msg).trim().isEmpty()) {
                    errors.add(new ValidateMessage(field.getName(), (String) msg));
                }
            }
        }
        return errors;
    }

    @Override
    public boolean isDocSaveUser(Document doc, ParamsTable params, IUser user) throws Exception {
        FlowStateRT state = doc.getState();
        // A document with no flow instance, or a temporary one, may be saved by anyone. Otherwise
        // the user must resolve to a current node.
        return state == null || state.isTemp() || StateMachine.getCurrUserNodeRT(doc, user, null) != null;
    }

    @Override
    public String updateFileSorting(String docId, String formId, String itemName, String itemValue) throws Exception {
        getDAO().updateFileSorting(docId, formId, itemName, itemValue);
        JSONObject result = new JSONObject();
        // The response echoes the stored value parsed as a JSON array, or an empty array when it
        // is blank, so itemValue is expected to be JSON array text.
        result.put("datas", StringUtil.isBlank(itemValue) ? new ArrayList<>() : JSON.parseArray(itemValue));
        return result.toJSONString();
    }

    @Override
    public void beginTransaction() throws Exception {
        // Turning auto-commit off starts the transaction. Later DAO work is included only if it
        // runs on this same connection.
        getConnection().setAutoCommit(false);
    }

    @Override
    public void commitTransaction() throws Exception {
        WrapConnection conn = getConnection();
        conn.commit();
        // Auto-commit is restored so later work on this connection commits normally again.
        conn.setAutoCommit(true);
    }

    @Override
    public void rollbackTransaction() throws Exception {
        WrapConnection conn = getConnection();
        conn.rollback();
        // Everything since begin is discarded, then auto-commit is restored as in commit.
        conn.setAutoCommit(true);
    }
}
