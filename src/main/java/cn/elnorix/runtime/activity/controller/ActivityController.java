/*
 * Exposes REST endpoints under /api/runtime that carry out button actions on documents, forms and
 * views. These cover before/after action scripts, running one script property of a button,
 * save-and-start-workflow, copy, sign, archive, clear, file download, Excel
 * export/import/validation, PDF export, print, share, batch approval, address scripts and log
 * recording. Endpoints typically parse the JSON body with Jayway JsonPath or fastjson and merge
 * values into the request's ParamsTable. Several then load the Document from the user's private
 * memory cache, falling back to DocumentProcess, and hand off to ActivityRunTimeService. The Excel
 * and batch-approve endpoints reset counters and a result slot in the user's private cache space,
 * which the matching readProcess GET endpoints read back for progress polling.
 */
package cn.elnorix.runtime.activity.controller;

import cn.elnorix.authtime.logger.model.LogVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.Environment;
import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.ErrorMessage;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.activity.ActionContent;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityParent;
import cn.elnorix.common.model.activity.ActivityResult;
import cn.elnorix.common.model.resource.ResourceVO;
import cn.elnorix.common.model.view.AbstractView;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.common.util.cache.MemoryCacheUtil;
import cn.elnorix.designtime.activity.service.ActivityDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.form.service.FormDesignTimeService;
import cn.elnorix.designtime.resource.service.ResourceDesignTimeService;
import cn.elnorix.designtime.view.service.ViewDesignTimeService;
import cn.elnorix.runtime.activity.service.ActivityRunTimeService;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.common.utils.ExportToPdf;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.form.FormDataPacket;
import cn.elnorix.runtime.dynaform.form.ejb.ButtonField;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormField;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;
import cn.elnorix.runtime.logger.service.LogHelper;
import cn.elnorix.runtime.logger.service.LogProcess;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.util.DocumentRequestUtil;
import cn.elnorix.util.ParamsTableUtil;
import cn.elnorix.util.ProcessFactory;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.synefen.saas.core.exceptions.SaasBadException;
import com.synefen.saas.core.utils.ExceptionUtils;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Context;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 操作执行模块
 *
 */
@Api(tags = "操作执行模块")
@Component
@RequestMapping(path = "/api/runtime", produces = "application/json;charset=UTF-8")
public class ActivityController extends AbstractRuntimeController {

    /**
     * Service that most endpoints delegate to once the request body has been parsed into
     * parameters and, where needed, a Document.
     */
    @Autowired
    private ActivityRunTimeService activityRuntimeService;
    /**
     * exportExcel and exportPdf each declare their own response parameter, which shadows this
     * field inside those methods.
     */
    @Autowired
    private HttpServletResponse response;
    /**
     * 运行执行前脚本
     */
    @PostMapping("/{applicationId}/activities/{id}/runbeforeactionscript")
    @ApiOperation(value = "运行执行前脚本", notes = "运行执行前脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "操作id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource runBeforeActionScript(@PathVariable String id,
                                          @PathVariable String applicationId,
                                          @RequestBody String content)
            throws Exception {
        // Starts from the request parameters supplied by the base controller; the merge below
        // returns the table used from here on.
        ParamsTable params = super.getParams();
        // The trailing flag is true here and false in runAfterActionScript; that flag is the only
        // difference in how the two hooks build their parameters.
        params = ParamsTableUtil.parseAndMergeActionB_A(params, id, content, true);
        // The document is built from the $.document part of the body using the already merged
        // parameters, so it sees values the merge added.
        Document doc = this.prepareDocument(content, applicationId, "$.document", params);
        // The service takes applicationId before id here, while runafteractionscript takes id
        // first; keep the order matched to each signature.
        JSONObject result = activityRuntimeService.runbeforeactionscript(applicationId, id, doc, params, this.getUser());
        return success("ok", result);
    }

    /**
     * 执行后脚本
     */
    @PostMapping("/{applicationId}/activities/{id}/runafteractionscript")
    @ApiOperation(value = "执行后脚本", notes = "执行后脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "id", value = "操作id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string"),
    })
    public Resource runAfterActionScript(@PathVariable String id,
                                         @PathVariable String applicationId,
                                         @RequestBody String content)
            throws Exception {
        ParamsTable params = super.getParams();
        params = ParamsTableUtil.parseAndMergeActionB_A(params, id, content, false);
        // Unlike the before-script hook, no Document is prepared here; the raw body is passed
        // through and the service works from it.
        JSONObject result = activityRuntimeService.runafteractionscript(id, applicationId, content, params, this.getUser());
        return success("ok", result);
    }

    /**
     * 执行按钮的某个字段脚本
     */
    @GetMapping("/{applicationId}/activities/{id}/runScript")
    @ResponseBody
    @ApiOperation(value = "执行按钮的某个字段脚本", notes = "执行按钮的某个字段脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "id", value = "操作id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "fieldName", value = "字段名", required = false, paramType = "query", dataType = "string")
    })
    public Resource doRunScript(@PathVariable String id,
                                @PathVariable String applicationId,
                                @RequestParam(required = false) String docId,
                                @RequestParam String fieldName) {
        // Stays empty only if an exception is thrown; otherwise it takes runActivityScript's
        // result, which may be null.
        String stringResult = "";
        try {
            // Turns the property name into a getter name, e.g. "beforeActionScript" becomes
            // "getBeforeActionScript"; an empty or null name throws here and falls into the 403
            // branch.
            fieldName = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1, fieldName.length());
            stringResult = runActivityScript(id, applicationId, docId, fieldName);
        } catch (Exception e) {
            // Any failure lands here with a 403 and the stack message, including a getter that
            // does not exist and an error raised by the script itself.
            return error(403, "字段名不存或者脚本报错" + ExceptionUtils.getStackMessage(e), null);
        }
        return success("ok", stringResult);
    }

    /**
     * 执行脚本
     *
     * @param id      操作id
     * @param docId   文档id
     * @param fieldName 执行脚本字段名
     * @return 执行后的结果
     * @throws Exception
     */
    private String runActivityScript(String id, String applicationId, String docId,
                                     String fieldName) throws Exception {
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        ActivityDesignTimeService actService = DesignTimeServiceManager.activityDesignTimeService();
        FormDesignTimeService formService = DesignTimeServiceManager.formDesignTimeService();

        //先从用户私有缓存取文档，取不到再查库
        Document doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docId, this.getUser());
        if (doc == null) {
            // Falls back to the stored document when the cache has no entry for docId.
            doc = dProcess.doView(docId);
        }

        // The id is first treated as a standalone activity; if none is found, it is looked up as a
        // button field on the document's form further down.
        Activity act = actService.findById(id);
        ButtonField buttonField = null;
        String dispatcherUrl = "";
        String name = "";
        RunnableMeta control = null;
        if (act != null) {
            // getMethod finds only a public no-argument method with exactly this name; a missing
            // one throws NoSuchMethodException, which doRunScript reports as 403.
            Method method = act.getClass().getMethod(fieldName);
            Object result = method.invoke(act);
            // A null property value leaves dispatcherUrl as the empty string, so an empty script
            // is run.
            if (result != null) {
                dispatcherUrl = result.toString();
            }
            name = act.getName();
            // The activity itself becomes the runnable context handed to the script runner.
            control = act;
        } else {
            // This branch needs a document, since the form comes from doc.getFormid(); fieldName
            // is not used here, and the button's dispatcher URL is run whatever property was
            // requested.
            Form form = formService.doView(doc.getFormid());
            Map<String, FormField> map = form.getAllFieldMap();
            FormField field = map.get(id);
            // Only ButtonField instances qualify; a field with this id of any other type is
            // treated the same as no field at all.
            if (field instanceof ButtonField) {
                buttonField = (ButtonField) field;
            }
            if (buttonField == null) {
                throw new SaasBadException(String.format(
                        "系统异常, 表单(%s)内部找不到对应的按钮(id=%s)",
                        form.getUri(), id
                ));
            }

            dispatcherUrl = buttonField.getDispatcherUrl();
            name = buttonField.getName();
            control = buttonField;
        }


        Object result = null;
        IUser user = this.getUser();
        // Runners are obtained per session id and application, so scripts run in the caller's
        // session context.
        IRunner runner = JavaScriptFactory.getInstance(user.getSessionid(), applicationId);
        //初始化环境参数
        runner.initBSFManager(doc, this.getParams(), user, new ArrayList());
        // The label names the script in runner output, e.g. form "Leave", id "a1", name "Submit",
        // getter "getBeforeActionScript" gives "FormName:Leave
        // Activity(a1).Submit.getBeforeActionScript"; without a document it starts with "
        // Activity(".
        StringBuffer label = new StringBuffer();
        if (doc != null) {
            label.append("FormName:").append(doc.getFormname());
        }
        label.append(" Activity(").append(id).append(").").append("" + name).append(".")
                .append(fieldName);
        // Script text is HTML-decoded before running, since it may be stored with HTML entities.
        result = runner.run(control, label.toString(), StringUtil.dencodeHTML(dispatcherUrl));
        // Rhino's Context.toString gives the JavaScript string form of the result; a null result
        // is returned as null rather than "null".
        return result != null ? Context.toString(result) : null;
    }

    /**
     * 执行动作
     */
    @PutMapping("/{applicationId}/activities/{id}/execute")
    @ApiOperation(value = "执行动作", notes = "执行动作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "id", value = "操作id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource execute(@PathVariable String applicationId,
                            @PathVariable String id,
                            @RequestBody String content)
            throws Exception {
        // Parameters come from DocumentRequestUtil, which combines the servlet request, the
        // domain, the activity id and the body, instead of the base getParams used elsewhere.
        ParamsTable params = DocumentRequestUtil.parseRequestParams(request, getDomain(), id, content, false);
        JSONObject result = activityRuntimeService.execute(applicationId, id, content, params, this.getUser());
        return success("ok",result);
    }

    /**
     * 归档按钮
     */
    @GetMapping("/{applicationId}/documents/{docId}/activities/archive")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "归档按钮", notes = "归档按钮")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string")
    })
    public Resource archive(@PathVariable String applicationId,
                            @PathVariable String docId)
            throws Exception {
        // Archiving is done entirely by the service from the document id and the request
        // parameters.
        String result = activityRuntimeService.archive(applicationId, docId, this.getUser(), this.getParams());
        return success("ok", result);
    }

    /**
     * 保存文档并启动流程按钮
     */
    @PostMapping("/{applicationId}/documents/activities/saveStartWorkFlow")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "保存文档并启动流程按钮", notes = "保存文档并启动流程按钮")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource saveStartWorkFlow(@PathVariable String applicationId,
                                      @RequestBody String content) throws Exception {
        // Parameters are read before the document is prepared so prepareDocument can use them.
        ParamsTable params = super.getParams();
        Document doc = this.prepareDocument(content, applicationId, "$.document", params);
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        IUser webUser = this.getUser();
        //校验
        Collection<Document> subDocuments = doc.getFrontSubDocuments();
        // The main document is validated first; if it fails, the request returns 4001 without
        // touching any sub-document.
        Collection<ErrorMessage> errors = validateDocument(params, doc, applicationId, webUser);
        if (errors.isEmpty()) {
            //验证子表单
            if (subDocuments != null) {
                // Iterating a copy keeps removeSubDocument from changing the collection that is
                // being walked.
                List<Document> copySubDocuments = new ArrayList<Document>();
                copySubDocuments.addAll(doc.getSubDocuments());
                for (Document document : copySubDocuments) {
                    // A sub-document marked deleted is removed both from storage and from the
                    // parent before the parent is saved.
                    if (document.isDelete()) {//判断子表单是否是删除状态
                        dProcess.doRemove(document.getId());
                        doc.removeSubDocument(document.getId());
                    } else {
                        // Only sub-documents flagged as edited are validated and saved; untouched
                        // ones are left as they are.
                        if (document.isEdit()) {//判断是否编辑过子表单
                            Collection<ErrorMessage> subErrors = validateDocument(params, document, applicationId, webUser);
                            if (!subErrors.isEmpty()) {
                                // The first failing sub-document ends the request; sub-documents
                                // handled earlier in the loop have already been removed or saved
                                // by this point.
                                return error(4001, "子表单校验不通过", subErrors);
                            }
                            document.setVersions(-1);
                            dProcess.doCreateOrUpdate(document, webUser);
                        }
                    }
                }
                // Recalculation runs after the sub-documents are saved, so the main form's rules
                // see their new values; the returned Document replaces doc for the service call.
                doc = doc.getForm().recalculateDocument(doc, params, webUser);//子表单触发 主表单规则
            }
        } else {
            return error(4001, "表单校验不通过", errors);
        }
        // Only a document that passed all validation reaches the service that saves it and starts
        // the workflow.
        Document result = activityRuntimeService.saveStartWorkFlow(applicationId, doc, webUser, params);
        return success("ok", result);
    }

    /**
     * 复制文档按钮
     */
    @PostMapping("/{applicationId}/documents/{docId}/activities/copy")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "复制文档按钮", notes = "复制文档按钮")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource copy(@PathVariable String applicationId,
                         @PathVariable String docId,
                         @RequestBody String content)
            throws Exception {
        Configuration configuration = Configuration.defaultConfiguration();
        // With DEFAULT_PATH_LEAF_TO_NULL a missing final property reads as null instead of
        // throwing; if the items object is missing, items is null and the loop below fails.
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(content, configuration);
        Map<String, Object> items = parse.read("$.document.items");
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        // Same cache-then-store lookup as runActivityScript, so unsaved edits held in the cache
        // are what get copied.
        Document doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docId, this.getUser());
        if (doc == null) {
            doc = dProcess.doView(docId);
        }
        ParamsTable params = super.getParams();
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Keys with no matching item are skipped silently, unlike sign, which rejects them.
            Item item = doc.findItem(key);
            if (item != null) {
                item.setValue(value);
                // Each applied value also goes into params, so validation and the service see the
                // same values as the document.
                params.setParameter(key, value);
            }
        }
        IUser user = this.getUser();
        // The document gets a fresh sequence id before validation and saving, so it is handled as
        // a new document.
        doc.setId(Sequence.getSequence());
        List<ErrorMessage> errors = validateDocument(params, doc, applicationId, user);
        // A summary error with code 40001 is inserted at index 0, ahead of the per-field errors,
        // while the response code is 4001.
        if (!errors.isEmpty()) {
            ErrorMessage error = new ErrorMessage();
            error.setErrcode(40001);
            error.setErrmsg("复制表单校验不通过");
            errors.add(0, error);
            return error(4001, "复制表单校验不通过", errors);
        }
        Document result = activityRuntimeService.copy(applicationId, doc, user, params);
        return success("ok", result);
    }

    /**
     * 清除所有数据
     */
    @DeleteMapping("/{applicationId}/forms/{formId}/activities/clear")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "清除所有数据", notes = "清除所有数据")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "formId", value = "表单id", required = true, paramType = "path", dataType = "string")
    })
    public Resource clear(@PathVariable String applicationId,
                          @PathVariable String formId)
            throws Exception {
        // Clearing is done entirely by the service for the given form and the current user.
        activityRuntimeService.clear(applicationId, this.getUser(), formId);
        return success("ok", "清除成功");
    }

    /**
     * 签章
     */
    @PostMapping("/{applicationId}/documents/{docId}/activities/sign")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "签章", notes = "签章")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource sign(@PathVariable String applicationId,
                         @PathVariable String docId,
                         @RequestBody String content)
            throws Exception {
        Configuration configuration = Configuration.defaultConfiguration();
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(content, configuration);
        // The signature is read from $.document.sign and may be null if that property is absent.
        String sign = parse.read("$.document.sign");
        Map<String, Object> items = parse.read("$.document.items");
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        Document doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docId, this.getUser());
        if (doc == null) {
            doc = dProcess.doView(docId);
        }
        ParamsTable params = super.getParams();
        // Every key must match an item; the first unknown key throws before the save, leaving
        // earlier items already changed on the in-memory document.
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Item item = doc.findItem(key);
            if (item == null) {
                throw new Exception(key + " 值不存在");
            }
            item.setValue(value);
            params.setParameter(key, value);
        }
        // The signature is set after all item values are applied, and the document is saved
        // directly with no validation step.
        doc.setSign(sign);
        dProcess.doCreateOrUpdate(doc, this.getUser());
        return success("ok", "签章成功");
    }

    @PostMapping("/{applicationId}/activities/{id}/download")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "文件下载按钮", notes = "文件下载按钮")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "id", value = "按钮id", required = true, paramType = "path", dataType = "string")
    })
    public Resource downloadFile(@PathVariable String applicationId,
                                 @RequestParam(required = false) String docId,
                                 @PathVariable String id)
            throws Exception {
        // An empty Document stands in when no docId is given, so the script runner always receives
        // a document.
        Document doc = new Document();
        if (!StringUtil.isBlank(docId)) {
            // Without a docId the empty document above is kept and neither the cache nor the store
            // is read.
            DocumentProcess proxy = ProcessFactory.createRuntimeProcess(DocumentProcess.class,
                    applicationId);
            doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docId, this.getUser());
            if (doc == null) {
                doc = proxy.doView(docId);
            }
        }
        IRunner runner = JavaScriptFactory.getInstance(getUser().getSessionid(), applicationId);
        // The runner must be initialised before the file name script runs below.
        runner.initBSFManager(doc, this.getParams(), this.getUser(), new ArrayList());
        ActivityDesignTimeService activityService = DesignTimeServiceManager.activityDesignTimeService();
        // Lookup order: standalone activity first, then an activity of the same id on the
        // document's form.
        Activity act = activityService.findById(id);

        if (act == null) {
            ActivityParent actParent = doc.getForm();
            act = actParent != null ? actParent.findActivity(id) : null;
        }
        if (act == null) {
            // Neither lookup found the button, so the request ends with 40001 before any script
            // runs.
            return error(40001, String.format("找不到对应的按钮(id=%s)", id), null);
        }

        String result = "";
        // Only the file name script decides what is downloaded; without one the result stays empty
        // and the method reports "file not found".
        if (!StringUtil.isBlank(act.getFileNameScript())) {/* 文件名脚本 */
            StringBuffer label = new StringBuffer();
            // No dot is placed before "fileNameScript", e.g. id "a1" and name "Down" give
            // "Activity(a1).DownfileNameScript".
            label.append("Activity(").append(act.getId()).append(").").append("" + act.getName()).append("fileNameScript");
            result = (String) runner.run(act, label.toString(), act.getFileNameScript());
        }

        if (!StringUtil.isBlank(result)) {
            // A result containing an http or https address is returned unchanged, with no file
            // check.
            if (result.contains("https://") || result.contains("http://")) {
                return success("ok", result);
            } else {
                String path = result;
                // The query string is stripped only for the existence check, e.g. "/up/a.pdf?v=2"
                // checks "/up/a.pdf"; the full result is still returned.
                if (result.indexOf("?") > -1) {
                    path = result.substring(0, result.indexOf("?"));
                }
                String filePath = PropertyUtil.getPath() + path;
                // isFile is false for directories as well as missing paths, and both give the same
                // error.
                boolean isFile = new File(filePath).isFile();
                if (!isFile) {
                    return error(40001, "文件不存在", null);
                }
                return success("ok", result);
            }
        }
        // Reached when there is no script or the script returns a blank name.
        return error(40001, "文件不存在", null);
    }


    /**
     * 导出Excel操作
     */
    @PostMapping("/{applicationId}/views/{viewId}/activities/exportExcel")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "导出Excel操作", notes = "导出Excel操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "viewId", value = "视图id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "actId", value = "按钮id", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "filename", value = "文件名", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public void exportExcel(HttpServletResponse response, HttpServletRequest request,
                            @PathVariable String applicationId,
                            @PathVariable String viewId,
                            String actId,
                            String filename,
                            @RequestBody String content) throws Exception {
        WebUser user = this.getUser();
        // Counters are reset to 0 and the old result removed before the export, so
        // exportExcelProcess polls from a fresh state.
        MemoryCacheUtil.putToPrivateSpace("excelExportCount", 0, user);
        MemoryCacheUtil.putToPrivateSpace("excelRowCount", 0, user);
        MemoryCacheUtil.removeFromPrivateSpace("exportExcelResult",user);
        ParamsTable params = super.getParams();
        // The file name arrives URL-encoded and is decoded as UTF-8; a missing name makes
        // URLDecoder throw.
        filename = URLDecoder.decode(filename, "utf-8");
        params.setParameter("filename", filename);
        String agent = request.getHeader("USER-AGENT");
        String fileNameExcel = filename + ".xlsx";
        String encoding = Environment.getInstance().getEncoding();
        response.setContentType("application/x-download; charset=" + encoding + "");
        // Both branches set the same header: the name's UTF-8 bytes are re-read as ISO-8859-1 so
        // each byte passes through the header as one character.
        if (null != agent && -1 != agent.indexOf("Firefox")) {
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + new String(fileNameExcel.getBytes("UTF-8"), "iso-8859-1"));
        } else {
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + new String(fileNameExcel.getBytes("UTF-8"), "iso-8859-1"));
        }
        JSONObject json = JSONObject.parseObject(content);
        String selectColumns = json.getString("selectColumns");
        params.setParameter("selectColumns", selectColumns);
        // selectDocIds must be present; a missing array is null and the conversion below fails.
        JSONArray jsonArray = json.getJSONArray("selectDocIds");
        String[] docIds = jsonArray.toArray(new String[0]);
        Object items = json.get("items");
        // items, when present, must be a JSON object; null and empty-string values are skipped,
        // e.g. {"a":"","b":"x"} adds only b.
        if (items != null) {
            JSONObject jsonObject = (JSONObject) items;
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value != null && !"".equals(String.valueOf(value))) {
                    params.setParameter(key, value);
                }
            }
        }

        // The workbook is written straight to the response stream, which is why the method returns
        // void; the result string is stored only after writing finishes.
        String result = activityRuntimeService.exportExcel(viewId, actId, this.getUser(), params, response.getOutputStream(), docIds);
        MemoryCacheUtil.putToPrivateSpace("exportExcelResult", result, user);
    }

    @GetMapping("/exportExcel/readProcess")
    public Resource exportExcelProcess() {
        // Polling endpoint for exportExcel; it reads the same three private-cache keys that
        // exportExcel resets and fills.
        JSONObject jsonObject = new JSONObject();
        try {
            WebUser user = this.getUser();
            jsonObject.put("excelExportCount",MemoryCacheUtil.getFromPrivateSpace("excelExportCount",user));
            jsonObject.put("excelRowCount",MemoryCacheUtil.getFromPrivateSpace("excelRowCount",user));
            jsonObject.put("exportExcelResult",MemoryCacheUtil.getFromPrivateSpace("exportExcelResult",user));
        } catch (Exception e) {
            // Any lookup failure is printed, and whatever was gathered so far is still returned
            // with "ok".
            e.printStackTrace();
        }
        return success("ok", jsonObject);
    }

    /**
     * 通过邮件或手机短信分享按钮
     */
    @PostMapping("/{applicationId}/documents/{docId}/activities/share")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "通过邮件或手机短信分享按钮", notes = "通过邮件或手机短信分享按钮")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource share(@PathVariable String applicationId,
                          @PathVariable String docId,
                          @RequestBody String content) throws Exception {
        Configuration configuration = Configuration.defaultConfiguration();
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(content, configuration);
        // Missing properties read as null, including the email and msm Booleans, and are passed to
        // the service unchanged.
        String transpond = parse.read("$.transpond");
        String handleUrl = parse.read("$.handleUrl");
        String receiverid = parse.read("$.receiverid");
        Boolean email = parse.read("$.email");
        Boolean msm = parse.read("$.msm");
        String result = activityRuntimeService.share(applicationId, docId, this.getUser(), this.getParams(), transpond, handleUrl, receiverid, email, msm);
        return success("ok", result);
    }


    /**
     * 批量提交操作
     */
    @PostMapping("/{applicationId}/forms/activities/batchApprove")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "批量提交操作", notes = "批量提交操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource batchApprove(@PathVariable String applicationId,
                                 @RequestBody String content) throws Exception {
        WebUser user = this.getUser();
        // Progress counters are reset and the previous result removed so batchApproveProcess
        // starts from zero.
        MemoryCacheUtil.putToPrivateSpace("handledCount", 0, user);
        MemoryCacheUtil.putToPrivateSpace("batchApproveCount", 0, user);
        MemoryCacheUtil.removeFromPrivateSpace("batchApproveResult",user);

        Configuration configuration = Configuration.defaultConfiguration();
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(content, configuration);
        String limistStrList = parse.read("$.limistStrList");
        // docIds must be present; a missing list is null and toArray fails.
        List<String> docIdsList = parse.read("$.docIds");
        String[] docIds = docIdsList.toArray(new String[0]);
        String actId = parse.read("$.actId");
        String attitude = parse.read("$.attitude");
        String remark = parse.read("$.remark");
        // The service returns a net.sf.json object, a different JSON library from the fastjson
        // objects used elsewhere in this controller.
        net.sf.json.JSONObject result = activityRuntimeService.batchApprove(applicationId,limistStrList,docIds,actId,attitude,remark, this.getParams(),user);
        // The result is stored for polling as well as returned, so a client that lost the response
        // can still read it.
        MemoryCacheUtil.putToPrivateSpace("batchApproveResult", result, user);
        return success("ok", result);
    }

    @GetMapping("/batchApprove/readProcess")
    public Resource batchApproveProcess() {
        // Polling endpoint for batchApprove; it reads the keys batchApprove writes, and failures
        // are only printed.
        JSONObject jsonObject = new JSONObject();
        try {
            WebUser user = this.getUser();
            jsonObject.put("handledCount",MemoryCacheUtil.getFromPrivateSpace("handledCount",user));
            jsonObject.put("batchApproveCount",MemoryCacheUtil.getFromPrivateSpace("batchApproveCount",user));
            jsonObject.put("batchApproveResult",MemoryCacheUtil.getFromPrivateSpace("batchApproveResult",user));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success("ok", jsonObject);
    }

    /**
     * pdf导出操作
     */
    @PostMapping("/{applicationId}/forms/{formId}/documents/{docId}/activities/exportPdf")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "pdf导出操作", notes = "pdf导出操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "formId", value = "表单id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
    })
    public Resource exportPdf(@PathVariable String formId,
                              @PathVariable String applicationId,
                              @PathVariable String docId,
                              @RequestBody String content,
                              HttpServletRequest request,
                              HttpServletResponse response) throws Exception {

        // The exporter is built around a fresh, empty Activity rather than one looked up by id.
        ExportToPdf exportToPdf = new ExportToPdf(new Activity());
        // formId and docId are set as request attributes before doProcess, which receives the
        // request through ActionContent.
        request.setAttribute("formId", formId);
        request.setAttribute("docId", docId);
        JSONObject json = JSONObject.parseObject(content);
        // The page HTML to render comes from the client in htmlBody.
        String htmlBody = json.getString("htmlBody");

        ActionContent action = new ActionContent(request, response);
        DocumentProcess proxy = RunTimeServiceManager.documentProcess(applicationId);
        // Unlike the other endpoints, this reads only the stored document and skips the private
        // cache.
        Document doc = proxy.doView(docId);
        ActivityResult activityResult = exportToPdf.doProcess(action, doc, getUser(), htmlBody);
        return success("ok", activityResult.getResultData());

    }

    /**
     * 网页打印操作
     */
    @GetMapping("/{applicationId}/forms/{formId}/documents/{docId}/activities/print")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "网页打印操作", notes = "网页打印操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "formId", value = "表单id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = true, paramType = "path", dataType = "string"),
    })
    public Resource print(@PathVariable String applicationId,
                          @PathVariable String formId,
                          @PathVariable String docId) throws Exception {
        // Printing is done entirely by the service, which returns a FormDataPacket for the client.
        FormDataPacket result = activityRuntimeService.print(applicationId, formId, docId, this.getParams(), this.getUser());
        return success("ok", result);
    }

     /**
      * 导入excel操作
      */
    @PostMapping("/{applicationId}/views/{viewId}/activities/importExcel")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "导入excel操作", notes = "导入excel操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "viewId", value = "视图id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource importExcel(@PathVariable String applicationId,
                                @PathVariable String viewId,
                                @RequestBody String content) throws Exception {
        // The user is obtained outside the try so the catch block can store its error result in
        // the same private cache space.
        WebUser user = this.getUser();
        try {
            // Counters are reset and the old result removed so readProcess reports only this
            // import.
            MemoryCacheUtil.putToPrivateSpace("excelImportCount", 0, user);
            MemoryCacheUtil.putToPrivateSpace("excelImportRowCount", 0, user);
            MemoryCacheUtil.removeFromPrivateSpace("importExcelResult",user);

            Configuration configuration = Configuration.defaultConfiguration();
            configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
            DocumentContext parse = JsonPath.parse(content, configuration);
            // Each of these reads gives null when its property is absent.
            String impmappingconfigid = parse.read("$.impmappingconfigid");
            String path = parse.read("$.path");
            String actId = parse.read("$.actId");
            String parentId = parse.read("$.parentId");
            String isRelate = parse.read("$.isRelate");
            Map exparams = parse.read("$.exparams");

            ParamsTable params = super.getParams();
            // Every extra parameter is copied into params as is, including null values.
            if (exparams != null) {
                Iterator<Map.Entry<String, Object>> iterator = exparams.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> obj = iterator.next();
                    Object value = obj.getValue();
                    String key = obj.getKey();
                    params.setParameter(key, value);
                }
            }
            if (!StringUtil.isBlank(parentId)) {
                // The body's parentId is stored under the lowercase key "parentid".
                params.setParameter("parentid", parentId);
            }
            if (!StringUtil.isBlank(isRelate)) {
                params.setParameter("isRelate", isRelate);
            }
            String result = activityRuntimeService.improtExcel(applicationId, impmappingconfigid, path, user, params, actId, viewId);
            // Success is detected only by the presence of that message key in the returned string;
            // any other text is treated as an error.
            if (result.indexOf("cn.elnorix.runtime.dynaform.dts.excelimport.success.total.imported") > -1) {
                Resource success = success("ok", result);
                MemoryCacheUtil.putToPrivateSpace("importExcelResult", success, user);
                return success;
            } else {
                // Error text is split on "$$", e.g. "row 2 bad$$row 5 bad" becomes two messages in
                // the 4001 resource.
                String[] msg = result.split("\\$\\$");
                Resource error = new Resource(4001, "导入出错",msg, null);
                MemoryCacheUtil.putToPrivateSpace("importExcelResult", error, user);
                return error;
            }
        } catch (Exception e) {
            // Any exception becomes a 5000 resource carrying its message, cached for polling and
            // returned rather than thrown.
            e.printStackTrace();
            Resource error = new Resource(5000, e.getMessage(), null);
            MemoryCacheUtil.putToPrivateSpace("importExcelResult", error, user);
            return error;
        }
    }

    /**
     * 校验excel操作
     */
    @PostMapping("/{applicationId}/views/{viewId}/activities/validationExcel")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "导入excel操作", notes = "导入excel操作")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "viewId", value = "视图id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource validationExcel(@PathVariable String applicationId,
                                @PathVariable String viewId,
                                @RequestBody String content) throws Exception {
        // Mirrors importExcel but calls validationExcel; it uses the same cache keys, so
        // readProcess reports whichever of the two ran last.
        WebUser user = this.getUser();
        try {
            MemoryCacheUtil.putToPrivateSpace("excelImportCount", 0, user);
            MemoryCacheUtil.putToPrivateSpace("excelImportRowCount", 0, user);
            MemoryCacheUtil.removeFromPrivateSpace("importExcelResult",user);

            Configuration configuration = Configuration.defaultConfiguration();
            configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
            DocumentContext parse = JsonPath.parse(content, configuration);
            String impmappingconfigid = parse.read("$.impmappingconfigid");
            String path = parse.read("$.path");
            String actId = parse.read("$.actId");
            String parentId = parse.read("$.parentId");
            String isRelate = parse.read("$.isRelate");
            Map exparams = parse.read("$.exparams");

            ParamsTable params = super.getParams();
            if (exparams != null) {
                Iterator<Map.Entry<String, Object>> iterator = exparams.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> obj = iterator.next();
                    Object value = obj.getValue();
                    String key = obj.getKey();
                    params.setParameter(key, value);
                }
            }
            if (!StringUtil.isBlank(parentId)) {
                params.setParameter("parentid", parentId);
            }
            if (!StringUtil.isBlank(isRelate)) {
                params.setParameter("isRelate", isRelate);
            }
            String result = activityRuntimeService.validationExcel(applicationId, impmappingconfigid, path, user, params, actId, viewId);
            // The same success marker as a real import is checked here.
            if (result.indexOf("cn.elnorix.runtime.dynaform.dts.excelimport.success.total.imported") > -1) {
                Resource success = success("ok", result);
                MemoryCacheUtil.putToPrivateSpace("importExcelResult", success, user);
                return success;
            } else {
                String[] msg = result.split("\\$\\$");
                // Validation errors use the same 4001 code as import errors, with a different
                // message.
                Resource error = new Resource(4001, "校验出错",msg, null);
                MemoryCacheUtil.putToPrivateSpace("importExcelResult", error, user);
                return error;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As in importExcel, exceptions are turned into a cached 5000 resource instead of
            // being thrown.
            Resource error = new Resource(5000, e.getMessage(), null);
            MemoryCacheUtil.putToPrivateSpace("importExcelResult", error, user);
            return error;
        }
    }

    @GetMapping("/importExcel/readProcess")
    public Resource readProcess() {
        String result = "success";
        JSONObject jsonObject = new JSONObject();
        try {
            IUser user = this.getUser();
            // The cache key excelImportRowCount is returned under the JSON name excelRowCount, the
            // same name the Excel export poll uses for its own count.
            jsonObject.put("excelImportCount",MemoryCacheUtil.getFromPrivateSpace("excelImportCount",user));
            jsonObject.put("excelRowCount",MemoryCacheUtil.getFromPrivateSpace("excelImportRowCount",user));
            jsonObject.put("importExcelResult",MemoryCacheUtil.getFromPrivateSpace("importExcelResult",user));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success("ok", jsonObject);
    }

    /**
     * 执行地址脚本
     */
    @PutMapping("/{applicationId}/activities/{actId}/executeAddress")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "执行地址脚本", notes = "执行地址脚本")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "docId", value = "文档id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "actId", value = "按钮id", required = true, paramType = "path", dataType = "string"),
            @ApiImplicitParam(name = "content", value = "请求包体", required = true, paramType = "body", dataType = "string")
    })
    public Resource executeAddress(@PathVariable String applicationId,
                                   @RequestParam(required = false) String docId,
                                   @PathVariable String actId,
                                   @RequestBody String content)
            throws Exception {
        Configuration configuration = Configuration.defaultConfiguration();
        configuration = configuration.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
        DocumentContext parse = JsonPath.parse(content, configuration);
        ParamsTable params = super.getParams();
        // Every property of $.document is copied into params, not only an items sub-object.
        Map<String, Object> items = parse.read("$.document");
        if (items != null) {
            for (Map.Entry<String, Object> entry : items.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                params.setParameter(key, value);
            }
        }
        // The optional _selects list is joined into one string by StringUtil.unite before it is
        // stored.
        List<String> selects = parse.read("$._selects");
        if (selects != null) {
            params.setParameter("_selects", StringUtil.unite(selects.toArray()));
        }
        // docId may be null; the service receives it as given.
        JSONObject result = activityRuntimeService.executeAddress(applicationId, actId, params, this.getUser(), docId);
        return success("ok", result);
    }

    /**
     * 记录操作日志
     */
    @PostMapping("/activities/recordHandleLog")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "记录操作日志", notes = "记录操作日志")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "formId", value = "表单id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "viewId", value = "视图id", required = false, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "actType", value = "操作类型", required = true, paramType = "query", dataType = "string"),
            @ApiImplicitParam(name = "menuId", value = "菜单id", required = false, paramType = "query", dataType = "String")
    })
    public Resource recordHandleLog(@RequestParam(required = false) String formId,
                                    @RequestParam(required = false) String viewId,
                                    @RequestParam String actType,
                                    @RequestParam(required = false) String menuId)
            throws Exception {
        String description = "";
        // Descriptions are overwritten in order form, view, menu, so the last non-blank id wins,
        // e.g. both formId and a found menuId give a menu description.
        if (!StringUtil.isBlank(formId)) {
            FormDesignTimeService formService = DesignTimeServiceManager.formDesignTimeService();
            Form form = formService.doView(formId);
            // The description has the form "{*[SimpleClassName]*}-Name", built from the form's own
            // values.
            description = "{*[" + form.getSimpleClassName() + "]*}-" + form.getName();
        }
        if (!StringUtil.isBlank(viewId)) {
            ViewDesignTimeService viewProcess = DesignTimeServiceManager.viewDesignTimeService();
            AbstractView view = viewProcess.doView(viewId);
            description = "{*[" + view.getSimpleClassName() + "]*}-" + view.getName();
        }
        if (!StringUtil.isBlank(menuId)) {
            ResourceDesignTimeService resourceService = DesignTimeServiceManager.resourceDesignTimeService();
            ResourceVO menu = resourceService.doView(menuId);
            if (menu != null) {
                description = "菜单-" + this.getHierarchyResourceName(resourceService, menu.getSuperior(), menu.getName());
                // A found menu also replaces the caller's action type with the fixed "enter menu"
                // label.
                actType = "进入菜单";
            }
        }
        // The client IP comes from LogHelper using the servlet request held by the base
        // controller.
        String ip = LogHelper.getRequestIp(request);
        LogVO logVo = LogVO.valueOf(this.getUser(), actType, description, ip);
        LogProcess logProcess = ProcessFactory.createProcess(LogProcess.class);
        // A new log record is created through a LogProcess obtained from ProcessFactory for each
        // call.
        logProcess.doCreate(logVo);
        return success("ok", null);
    }

    /**
     * Validates one document and converts each ValidateMessage into an ErrorMessage with code
     * 40001 and the field name; the domain id is set on the passed document first.
     */
    private List<ErrorMessage> validateDocument(ParamsTable params, Document doc, String applicationId,
                                                IUser webUser) throws Exception {
        List<ErrorMessage> errmsgs = new ArrayList<ErrorMessage>();
        doc.setDomainid(this.getDomain());
        DocumentProcess proxy = RunTimeServiceManager.documentProcess(applicationId);
        Collection<ValidateMessage> errors = proxy.doValidate(doc, params, webUser);
        // A null or empty result gives an empty list, never null, so callers can test isEmpty
        // directly.
        if (errors != null && errors.size() > 0) {
            Iterator<ValidateMessage> iter = errors.iterator();
            while (iter.hasNext()) {
                ValidateMessage err = iter.next();
                ErrorMessage msg = new ErrorMessage();
                msg.setErrcode(40001);
                msg.setErrmsg(err.getErrmessage());
                msg.setField(err.getFieldname());
                errmsgs.add(msg);
            }
        }
        // The list is a mutable ArrayList, which copy relies on when inserting its summary error
        // at index 0.
        return errmsgs;
    }

    /**
     * Walks the superior chain upward, prefixing each parent's name, e.g. menu "Sub" under
     * "Parent", which has no superior, gives "Parent/Sub".
     */
    private String getHierarchyResourceName(ResourceDesignTimeService resourceService, String superior, String rootResourceName) {
        try {
            // A blank superior ends the recursion with the path built so far.
            if (StringUtil.isBlank(superior)) {
                return rootResourceName;
            }
            ResourceVO resourceVO = resourceService.doView(superior);
            rootResourceName = resourceVO.getName() + "/" + rootResourceName;
            return this.getHierarchyResourceName(resourceService,
                    resourceVO.getSuperior(),
                    rootResourceName);
        } catch (Exception e) {
            // On any exception, such as a missing parent whose name cannot be read, the path built
            // so far is returned.
            e.printStackTrace();
            return rootResourceName;
        }
    }
}
