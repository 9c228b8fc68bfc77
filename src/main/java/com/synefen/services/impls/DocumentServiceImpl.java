/*
 * Turns a submitted JSON form payload into a Document and runs the button Activity chosen by the
 * caller, all inside one DocumentProcess transaction. dispatch drives the flow: prepareDocument
 * parses the payload, loads or creates the document, fills its items and recurses into
 * sub-documents; getSelectedActivity resolves the Activity from a view, template form, form or
 * plain id; then up to three steps (before script, core action, after script) run in order. Each
 * step returns an ExecuteActionResultDto whose result type decides whether dispatch stops, commits
 * or rolls back. One ParamsTable is shared and mutated by every method along the way.
 */
package com.synefen.services.impls;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.ErrorMessage;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityParent;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.activity.service.ActivityDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.form.service.FormDesignTimeService;
import cn.elnorix.designtime.view.service.ViewDesignTimeService;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.runtime.macro.runner.JsMessage;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeService;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import com.synefen.dtos.ExecuteActionResultDto;
import com.synefen.enums.ActionStep;
import com.synefen.saas.core.exceptions.SaasBadException;
import com.synefen.saas.core.exceptions.SaasNofoundException;
import com.synefen.services.DocumentService;
import com.synefen.services.commands.CreatedDocumentCommand;
import com.synefen.services.commands.results.CreatedDocumentCommandResult;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;

/**
 * Holds no fields; every method obtains its DocumentProcess from RunTimeServiceManager by
 * application id when it needs one.
 */
@Service
public class DocumentServiceImpl implements DocumentService {
    /**
     * 提交表单数据
     *
     * @param command 提交命令信息
     */
    @Override
    public CreatedDocumentCommandResult dispatch(CreatedDocumentCommand command) {
        // Declared outside the try so the catch block can roll back; it stays null until the
        // transaction begins, so failures while preparing the document or finding the activity
        // have nothing to roll back.
        DocumentProcess dProcess = null;
        try {
            // The payload keeps the main document under the top-level "document" key;
            // sub-documents are parsed later with their own root "$".
            Document doc = prepareDocument(command.getContent(), command.getAppId(), "$.document", command.getParams(), command.getUser());

            Activity act = getSelectedActivity(command.getAppId(), command.getActId(), doc, command.getParams());

            // A missing activity throws here, and the catch below turns it into a SaasBadException
            // like any other failure.
            if (act == null)
                throw new SaasNofoundException("系统异常, 找不到Activity事件");

            // Each step branch below assigns this when it runs; the final commit decision reads
            // whichever step ran last.
            ExecuteActionResultDto actionResult = null;
            ActionStep step = command.getStep();

            // The transaction starts only after the document and activity are ready, so every save
            // or remove done by the step methods belongs to it.
            dProcess = RunTimeServiceManager.documentProcess(command.getAppId());
            dProcess.beginTransaction();

            // The requested step chooses where execution resumes; the next-step value that
            // executeCore_runBefore puts into its message lets a later call continue from a later
            // step.
            if (step.executable(ActionStep.BeforeAction)) {
                actionResult = executeCore_runBefore(doc, command.getParams(),
                        command.getUser(), act);
                // Any result other than OK, a Message as well as an Error, discards work done so
                // far and reports BeforeAction as the step where processing stopped.
                if (actionResult.getResultType() != ExecuteActionResultDto.ActionResultType.OK) {
                    if (dProcess != null) {
                        dProcess.rollbackTransaction();
                    }
                    return CreatedDocumentCommandResult.result(actionResult, ActionStep.BeforeAction);
                }

                // Activity type 10 has no core action, so it goes straight from the before script
                // to the after script.
                step = ((act.getType() == 10) ? ActionStep.AfterAction
                        : ActionStep.ActionCore);
            }

            if (step.executable(ActionStep.ActionCore)) {
                // Types 11 and 34 validate and save the document, type 13 runs the activity's own
                // scripts, and any other type throws, which rolls back through the catch block.
                if ((act.getType() == 11 || act.getType() == 34)) {
                    //普通按钮
                    actionResult = executeCore_Normal_Button(command.getAppId(), doc,
                            command.getParams(),
                            command.getUser());
                } else if (act.getType() == 13) {
                    //执行自定义事件
                    actionResult = executeCore_Custom_Button(command.getAppId(), doc,
                            command.getParams(),
                            command.getUser(), act);
                } else {
                    throw new SaasNofoundException("系统异常, 请联系管理员,暂不支持该按钮类型");
                }

                // A failed core step returns at once, so the after script never runs for a
                // document that failed validation.
                if (actionResult.getResultType() != ExecuteActionResultDto.ActionResultType.OK) {
                    if (dProcess != null) {
                        dProcess.rollbackTransaction();
                    }
                    return CreatedDocumentCommandResult.result(actionResult, ActionStep.ActionCore);
                }

                step = ActionStep.AfterAction;
            }

            // Unlike the two earlier steps, a non-OK result here does not return early; it is
            // judged by the commit check below.
            if (step.executable(ActionStep.AfterAction)) {
                actionResult = executeCore_runAfter(command.getParams(), doc,
                        command.getUser(), act);
            }
            // Only an Error rolls back at this point; a Message from the after script still
            // commits the saved document.
            if (actionResult.getResultType() != ExecuteActionResultDto.ActionResultType.Error) {
                dProcess.commitTransaction();
            } else {
                dProcess.rollbackTransaction();
            }


            // The returned step is the last one reached, e.g. AfterAction after a full run, or
            // ActionCore for a type 11 activity requested from ActionCore when the after step was
            // not executable.
            return CreatedDocumentCommandResult.result(actionResult, step);
        } catch (Exception ex) {
            // A failing rollback is swallowed so the reported message comes from the original
            // exception.
            try {
                if (dProcess != null) {
                    dProcess.rollbackTransaction();
                }
            } catch (Exception ignore) {
            }

            throw new SaasBadException("文档提交失败:" + ex.getMessage());
        }
    }

    /**
     * Also calls itself for each sub-document, passing "$" as the base path because a sub-document
     * map is serialised as its own JSON root.
     */
    public Document prepareDocument(String jsonContent, String applicationId, String baseJsonPath, ParamsTable params, IUser user) throws Exception {
        Configuration configuration = Configuration.defaultConfiguration();

        // DEFAULT_PATH_LEAF_TO_NULL makes JsonPath return null for a missing leaf instead of
        // throwing, so every optional field read below may be null.
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(jsonContent, configuration);
        String formid = parse.read(baseJsonPath + ".formId");
        String viewid = parse.read(baseJsonPath + ".viewId");
        String stateid = parse.read(baseJsonPath + ".stateId");
        String parentid = parse.read(baseJsonPath + ".parentId");
        String sign = parse.read(baseJsonPath + ".sign");

        // An id already present in the parameters wins over the id inside the payload.
        String docId = params.getDocId();

        if (StringUtil.isBlank(docId)) {
            docId = parse.read(baseJsonPath + ".id");
        }

        String isRelate = parse.read(baseJsonPath + ".isRelate");
        List subDocuments = parse.read(baseJsonPath + ".subDocuments");
        Map<String, Object> items = parse.read(baseJsonPath + ".items");
        Object delete = parse.read(baseJsonPath + ".delete");
        Object edit = parse.read(baseJsonPath + ".edit");
        Object isFromRefresh = params.getParameter("isFromRefresh");


        Object exparams = parse.read(baseJsonPath + ".exparams");

        // Extra parameters from the payload are copied into the shared table, overwriting existing
        // entries with the same key.
        if (exparams != null) {
            Map<String, Object> exparamsMap = (Map) exparams;

            for (Map.Entry<String, Object> entry : exparamsMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                params.setParameter(key, value);
            }
        }

        // With isRelate equal to the string "true", the parent id is kept only as "relateid" and
        // parentid is cleared, so no parent link is set on the document; otherwise the parent is
        // recorded both as "relateid" and, below, as "parentid".
        if (isRelate != null && isRelate.equals("true")) {
            //子文档为独立文档，不需要以文档层级方式进行关联
            params.setParameter("isRelate", "true");

            //由于不需要建立文档的关联层级，所以不好多文档需要进行关联,则重新设置，配合子流程文档序列号合并实现
            if (!StringUtil.isBlank(parentid)) {
                params.setParameter("relateid", parentid);
            }
            parentid = "";
        } else {
            if (!StringUtil.isBlank(parentid)) {
                params.setParameter("relateid", parentid);
            }
        }

        // After the isRelate branch cleared parentid to "", this check skips setting it.
        if (parentid != null && !parentid.isEmpty()) {
            params.setParameter("parentid", parentid);
        }

        if (viewid != null && !viewid.isEmpty()) {
            params.setParameter("viewid", viewid);
        }

        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        Form form = null;
        Document doc = null;

        // Without an "items" object no lookup happens at all and an empty new Document is
        // returned, with no sub-documents, state or flags.
        if (items != null) {
            // An existing document is reused; when none is found, the form is loaded and a fresh
            // document is created carrying the requested id.
            Document temp = dProcess.doView(docId);

            if (temp == null) {
                form = DesignTimeServiceManager.formDesignTimeService().doView(formid);
                temp = dProcess.doNew(form, user, params);
                temp.setId(docId);
            }


            for (Map.Entry<String, Object> entry : items.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Keys with no matching item are dropped silently; they reach neither the document
                // nor the parameters.
                Item item = temp.findItem(key);

                // A key containing "_show" falls back to the text before its last occurrence, so
                // "amount_show" fills item "amount"; the match is not limited to the end of the
                // key, so "x_showcase" also maps to "x".
                if (item == null && !StringUtil.isBlank(key) && key.lastIndexOf("_show") > -1) {
                    //查询是否为展示样式
                    item = temp.findItem(key.substring(0, key.lastIndexOf("_show")));
                }

                if (item != null) {
                    // The value is mirrored into the parameters so form logic run later can read
                    // it as well as the item.
                    params.setParameter(key, value);
                    item.setValue(value);
                }
            }
            doc = temp;

            // The form rebuilds the document only for a non-empty item set on a non-refresh
            // request; when the document was found in storage the form has not been loaded yet,
            // hence the lazy load.
            if (!items.isEmpty() && isFromRefresh == null) {
                if (form == null) {
                    form = DesignTimeServiceManager.formDesignTimeService().doView(formid);
                }

                doc = form.createDocument(doc, params, user);
            }

            // Payload parent, state and sign override whatever the loaded or created document
            // held, but only when non-blank.
            if (!StringUtil.isBlank(parentid)) {
                doc.setParent(parentid);
            }

            if (!StringUtil.isBlank(stateid)) {
                doc.setState(stateid);
            }

            if (!StringUtil.isBlank(sign)) {
                doc.setSign(sign);
            }

            // Form and application ids only fill blanks and never replace values already on the
            // document.
            if (StringUtil.isBlank(doc.getFormid()) && !StringUtil.isBlank(formid)) {
                doc.setFormid(formid);
            }

            if (StringUtil.isBlank(doc.getApplicationid()) && !StringUtil.isBlank(applicationId)) {
                doc.setApplicationid(applicationId);
            }


            List<Document> subDocumentList = new ArrayList<>();


            if (subDocuments != null) {
                // Each sub-document gets its own copy of the context parameters plus its own
                // entries, so one child's values do not leak into its siblings or the parent
                // table.
                for (Object subdoc : subDocuments) {
                    Map map = (Map) subdoc;
                    ParamsTable newParams = params.copyContextParams();
                    Set<Map.Entry<String, Object>> entries = map.entrySet();
                    Iterator<Map.Entry<String, Object>> iter = entries.iterator();

                    while (iter.hasNext()) {
                        Map.Entry<String, Object> entry = iter.next();
                        String name = entry.getKey();
                        Object value = entry.getValue();

                        try {
                            if (value instanceof String[]) {
                                if (((String[]) value).length > 1) {
                                    newParams.setParameter(name, value);
                                } else {
                                    // A one-element String array is stored as its single string,
                                    // while longer arrays are stored whole.
                                    newParams.setParameter(name, ((String[]) value)[0]);
                                }
                            } else {
                                newParams.setParameter(name, value);
                            }
                        } catch (Exception e) {
                            throw e;
                        }
                    }

                    Document subDoc = prepareDocument(JSONObject.fromObject(map).toString(), applicationId,
                            "$", newParams, user);
                    subDocumentList.add(subDoc);
                }
            }

            // An empty list is stored as null, so a document without sub-documents looks the same
            // as one whose payload had none.
            doc.setSubDocuments(subDocumentList.isEmpty() ? null : subDocumentList);

            // Any non-null value marks the document, so even a JSON false for "delete" or "edit"
            // sets the flag; only an absent key leaves it unset.
            if (delete != null) {
                doc.setDelete(true);
            }

            if (edit != null) {
                doc.setEdit(true);
            }

        } else {
            doc = new Document();
        }

        return doc;
    }

    /**
     * Runs the before script when either the before or the retract-before script is present; with
     * neither, it returns OK straight away.
     */
    private ExecuteActionResultDto executeCore_runBefore(Document doc, ParamsTable params, IUser user, Activity act) throws Exception {
        if (StringUtil.isBlank(act.getBeforeActionScript()) && StringUtil.isBlank(act.getRetractBeforeActionScript())) {
            //解析事件脚本,前事件不存在
            return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.OK,
                    Resource.ok(null, ActionStep.BeforeAction.name()));
        }

        Object result = act.runBeforeActionScript(doc, params, user);

        // A non-blank string returned by the script is wrapped as a JsMessage of type 1; a blank
        // string falls through and yields OK.
        if (result != null
                && result instanceof String &&
                ((String) result).trim().length() > 0) {
            result = new JsMessage(1, (String) result);

        }

        com.alibaba.fastjson.JSONObject jsonObj = new com.alibaba.fastjson.JSONObject();

        if (result != null && result instanceof JsMessage && !StringUtil.isBlank(((JsMessage) result).getContent())) {
            JsMessage jsMessage = (JsMessage) result;
            jsonObj.put("type", jsMessage.getType());
            jsonObj.put("content", jsMessage.getContent());
            jsonObj.put("step", ActionStep.BeforeAction);

            // Type 32 tells the client to continue from ActionCore; any other type makes it repeat
            // BeforeAction, which runs this script again.
            if (jsMessage.getType() == 32) {
                jsonObj.put("next-step", ActionStep.ActionCore);
            } else {
                jsonObj.put("next-step", ActionStep.BeforeAction);
            }

            return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.Message,
                    Resource.ok(jsonObj));

        }

        return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.OK,
                Resource.ok(jsonObj, ActionStep.BeforeAction.name()));
    }

    private ExecuteActionResultDto executeCore_Normal_Button(String applicationId, Document doc, ParamsTable params, IUser user) throws Exception {
        DocumentProcess dProcess = RunTimeServiceManager
                .documentProcess(applicationId);

        // The front-facing collection only decides whether sub-document work is done; the loop
        // itself walks the full sub-document list.
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        // The main document is validated first, so no sub-document is removed or saved when the
        // main form fails.
        Collection<ErrorMessage> errors = validateDocument(params, doc, applicationId, user);

        if (errors.isEmpty()) {
            if (subDocuments != null) {
                List<Document> copySubDocuments = new ArrayList<Document>();
                // A copy is iterated because removeSubDocument changes the document's own list
                // during the loop.
                copySubDocuments.addAll(doc.getSubDocuments());

                for (Document document : copySubDocuments) {
                    if (document.isDelete()) {
                        dProcess.doRemove(document.getId());
                        doc.removeSubDocument(document.getId());
                    } else if (document.isEdit()) {
                        // The first invalid edited sub-document returns an Error; any
                        // sub-documents saved before it are undone by dispatch's rollback.
                        // Unflagged sub-documents are neither validated nor saved.
                        Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, user);

                        if (!subErrors.isEmpty()) {
                            return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.Error,
                                    Resource.error(4001, "子表单校验不通过", subErrors));
                        }

                        dProcess.doCreateOrUpdate(document, user);
                    }
                }

                // After sub-documents change, the form recalculates the main document so values
                // derived from them are current before it is saved.
                doc = doc.getForm().recalculateDocument(doc, params, user);
            }


            FlowRuntimeService stateProcess = new FlowRuntimeServiceImpl(applicationId);

            // A state id whose flow state no longer exists is cleared so the document is saved
            // without it instead of pointing at a removed flow.
            if (!StringUtil.isBlank(doc.getStateid())) {
                FlowStateRT instance = stateProcess
                        .findFlowStateRT(doc.getStateid());
                // 主流程文档从草稿状态恢复，需要处理已被删除的流程，防止因缓存已被删除但文档未更新
                if (instance == null) {
                    doc.setStateid("");
                }
            }

            dProcess.doCreateOrUpdate(doc, user);

            return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.OK, Resource.ok(doc, ActionStep.ActionCore.name()));
        } else {
            // The overall code 4001 wraps the per-field errors, each of which carries 40001 from
            // validateDocument.
            return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.Error, Resource.error(4001, ActionStep.ActionCore.name(), "表单校验不通过", errors));
        }
    }

    private ExecuteActionResultDto executeCore_Custom_Button(String applicationId, Document doc, ParamsTable params, IUser user, Activity act) throws Exception {
        com.alibaba.fastjson.JSONObject jsonObj = new com.alibaba.fastjson.JSONObject();
        // Both scripts run when either one is present; a blank script is still passed to the
        // runner.
        if (!StringUtil.isBlank(act.getActionScript())
                || !StringUtil.isBlank(act.getDispatcherUrl())) {
            //解析事件脚本,事件脚本存在
            IRunner runner = JavaScriptFactory.getInstance(user.getSessionid(),

                    applicationId);

            StringBuffer labelAction = new StringBuffer();
            // The label reads like "Activity(<id>).<name>.actionScript", identifying the script in
            // the runner.
            labelAction.append("Activity(").append(act.getId()).append(")."
                    + act.getName()).append(".actionScript");

            runner.initBSFManager(doc, params, user,
                    new ArrayList<>());

            runner.run(act, labelAction.toString(), act.getActionScript()); // 如果此处异常，后面所有的操作都将不会被执行。

            StringBuffer labelDispatcherUrl = new StringBuffer();
            labelDispatcherUrl.append("Activity(").append(act.getId())
                    .append(")." + act.getName())
                    .append(".dispatcherUrlScript");

            // 运行DispatcherUrl
            String dispatcherUrl = (String) runner.run(act,
                    labelDispatcherUrl.toString(), act.getDispatcherUrl());
            // The dispatcher script's result is cast to String and returned to the client only
            // when non-blank.
            if (!StringUtil.isBlank(dispatcherUrl))
                jsonObj.put("dispatcherUrl", dispatcherUrl);
        }

        return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.OK, Resource.ok(jsonObj));
    }

    private ExecuteActionResultDto executeCore_runAfter(ParamsTable params, Document doc, IUser user, Activity act) throws Exception {
        com.alibaba.fastjson.JSONObject jsonObj = new com.alibaba.fastjson.JSONObject();
        // The last flow operation is exposed as "_flowType" so the after script can branch on it.
        if (!StringUtil.isBlank(act.getAfterActionScript())
                || !StringUtil.isBlank(act
                .getRetractAfterActionScript())) {
            //解析事件脚本,后事件存在
            params.setParameter("_flowType", doc
                    .getLastFlowOperation());

            Object message = act.runAfterActionScript(doc, params, user);

            // Any non-null result gives a Message, even one that is neither a string nor a
            // JsMessage, or a blank string; those cases carry an empty JSON body.
            if (message != null) {// 后脚本返回消息
                if (message instanceof String
                        && ((String) message).trim().length() > 0) {
                    message = new JsMessage(1, (String) message);
                }
                if (message instanceof JsMessage) {
                    jsonObj.put("type", "message");
                    jsonObj.put("content", message);
                    jsonObj.put("step", ActionStep.AfterAction);
                    jsonObj.put("next-step", ActionStep.AfterAction);
                }
                return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.Message,
                        Resource.ok(jsonObj, ActionStep.AfterAction.name()));
            }
        }

        return ExecuteActionResultDto.create(ExecuteActionResultDto.ActionResultType.OK,
                Resource.ok(jsonObj, ActionStep.AfterAction.name()));
    }

    /**
     * Returns an empty collection, never null, when validation reports nothing; sets the
     * document's domain id from the user before validating, which also changes the document passed
     * in.
     */
    private Collection<ErrorMessage> validateDocument(ParamsTable params, Document doc, String applicationId, IUser webUser) throws Exception {
        Collection<ErrorMessage> errmsgs = new ArrayList<>();
        doc.setDomainid(webUser.getDomainid());
        DocumentProcess proxy = RunTimeServiceManager.documentProcess(applicationId);

        Collection<ValidateMessage> errors = proxy.doValidate(doc, params, webUser);
        if (errors != null && errors.size() > 0) {
            Iterator<ValidateMessage> iter = errors.iterator();

            while (iter.hasNext()) {
                ValidateMessage err = iter.next();
                ErrorMessage msg = new ErrorMessage();
                // Each field error carries code 40001 together with its field name and message.
                msg.setErrcode(40001);
                msg.setErrmsg(err.getErrmessage());
                msg.setField(err.getFieldname());
                errmsgs.add(msg);
            }
        }

        return errmsgs;
    }

    private Activity getSelectedActivity(String applicationId, String id, Document doc, ParamsTable params) throws Exception {
        ActivityParent actParent = null;
        Activity act = null;
        // Reads the camel-case request keys and republishes them under lower-case names on the
        // same table for later script use.
        String docid = params.getParameterAsString("docId");
        String viewid = params.getParameterAsString("viewId");
        String formid = params.getParameterAsString("formId");
        String templateForm = params.getParameterAsString("_templateForm");
        String parentId = params.getParameterAsString("parentId");


        params.setParameter("application", applicationId);
        params.setParameter("docid", docid);
        params.setParameter("viewid", viewid);
        params.setParameter("formid", formid);
        params.setParameter("parentid", parentId);

        // A document whose parent id equals its own id is treated as having no parent.
        if (docid != null && docid.equals(parentId)) {
            parentId = null;
            params.removeParameter("parentid");
        }

        // A blank id skips the view and form lookups and goes straight to the lookup by id at the
        // end.
        if (id == null || id.trim().length() <= 0)
            ;
        else {
            // Without a form or template form, a view's activity is used when a view id is given,
            // otherwise the activity is looked up by id.
            if (StringUtil.isBlank(formid) && StringUtil.isBlank(templateForm)) {
                if (act == null && !StringUtil.isBlank(viewid)) {
                    ViewDesignTimeService viewService = DesignTimeServiceManager.viewDesignTimeService();

                    actParent = viewService
                            .doView(viewid);
                    act = actParent.findActivity(id);

                } else {
                    ActivityDesignTimeService activityService = DesignTimeServiceManager.activityDesignTimeService();

                    act = activityService.findById(id);

                }
            } else {
                FormDesignTimeService formService = DesignTimeServiceManager.formDesignTimeService();

                // A template form is searched first, then the plain form; the form lookup is
                // null-checked before searching it.
                if (!StringUtil.isBlank(templateForm)) {
                    actParent = formService.doView(templateForm);
                    act = actParent.findActivity(id);
                }

                if (act == null) {
                    actParent = formService.doView(formid);
                    if (actParent != null) {
                        act = actParent.findActivity(id);
                    }
                }
            }
        }

        // Last resort for every path: the activity is looked up directly by id, so an id unknown
        // to the view or form may still resolve.
        if (act == null) {
            ActivityDesignTimeService activityService = DesignTimeServiceManager.activityDesignTimeService();
            act = activityService.findById(id);
        }

        return act;
    }
}
