/*
 * Runs the buttons (activities) of forms at run time against documents: it finds an activity, runs
 * its before-action script directly or sends a step to DocumentService, and carries out built-in
 * actions such as archive, start workflow, copy, clear, Excel export and import, share by mail or
 * SMS, batch approve, print and dispatcher URL. Services are reached through the two injected
 * fields or through the static DesignTimeServiceManager and RunTimeServiceManager by application
 * id. Export, import and batch approve write progress counters under fixed keys with the current
 * user via MemoryCacheUtil.putToPrivateSpace as they go. improtExcel and validationExcel share
 * importExcel and differ only in whether the documents are saved.
 */
package cn.elnorix.runtime.activity.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.exception.OBPMValidateException;
import cn.elnorix.common.model.workflow.BillDefiVO;
import cn.elnorix.common.util.cache.MemoryCacheUtil;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.workflow.service.WorkflowRunTimeService;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.form.FormDataPacket;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.macro.runner.JsMessage;

import com.alibaba.fastjson.JSONObject;
import com.synefen.enums.ActionStep;
import com.synefen.saas.core.exceptions.SaasNofoundException;
import com.synefen.services.DocumentService;
import com.synefen.services.commands.CreatedDocumentCommand;
import com.synefen.services.commands.results.CreatedDocumentCommandResult;

import java.io.OutputStream;
import java.util.List;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.model.dts.excelimport.ImpMappingConfigVO;
import cn.elnorix.common.model.view.AbstractView;
import cn.elnorix.common.model.view.Column;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.designtime.dts.excelimport.service.ImpMappingConfigDesignTimeService;
import cn.elnorix.runtime.dynaform.form.ejb.FormField;
import cn.elnorix.runtime.dynaform.form.ejb.ValidateMessage;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.support.sms.GatewaySender;
import com.alibaba.fastjson.JSON;
import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按钮(操作)的运行时服务
 */
@Service
public class ActivityRunTimeService {

    /**
     * Built with new, not injected, and shared by every instance; only importExcel uses it, to
     * load the mapping configuration by id.
     */
    private static final ImpMappingConfigDesignTimeService IMP_MAPPING_CONFIGS = new ImpMappingConfigDesignTimeService();

    /**
     * Used only by dispatch, which sends every stepped activity run through it.
     */
    @Autowired
    private DocumentService documentService;

    /**
     * Used by saveStartWorkFlow to start a flow and by batchApprove to approve each document.
     */
    @Autowired
    private WorkflowRunTimeService workflowService;

    /**
     * 按钮: 表单(参数 formId)中的, 否则设计时的
     */
    private Activity findActivity(String id, ParamsTable params) {
        Activity act = null;
        String formId = params.getParameterAsString("formId");
        // The form's own activities are searched only when a formId is given; a missing form, or a
        // form without this id, falls through to the design-time lookup.
        if (!StringUtil.isBlank(formId)) {
            Form form = DesignTimeServiceManager.formDesignTimeService().doView(formId);
            act = form == null ? null : form.findActivity(id);
        }
        if (act == null) {
            act = DesignTimeServiceManager.activityDesignTimeService().findById(id);
        }
        // Neither source had the id, so callers never receive null.
        if (act == null) {
            throw new SaasNofoundException("系统异常, 找不到Activity事件");
        }
        return act;
    }

    /**
     * 运行执行前脚本; 脚本返回的提示放在 type 与 content 中
     */
    public JSONObject runbeforeactionscript(String applicationId, String id, Document doc, ParamsTable params,
                                            IUser user) throws Exception {
        Object result = findActivity(id, params).runBeforeActionScript(doc, params, user);
        // A non-blank string result is wrapped in a JsMessage with type argument 1, so plain
        // strings and JsMessage results give one JSON shape. Example: "Name required" gives type
        // and content, while "  ", null or any other object gives an empty JSON object.
        if (result instanceof String && !((String) result).trim().isEmpty()) {
            result = new JsMessage(1, (String) result);
        }
        JSONObject json = new JSONObject();
        if (result instanceof JsMessage) {
            json.put("type", ((JsMessage) result).getType());
            json.put("content", ((JsMessage) result).getContent());
        }
        return json;
    }

    /**
     * 只运行执行后脚本这一步
     */
    public JSONObject runafteractionscript(String id, String applicationId, String content, ParamsTable params,
                                           IUser user) throws Exception {
        // The parameters arrive as (id, applicationId) but dispatch takes (applicationId, id), so
        // the call puts them back in order.
        return dispatch(applicationId, id, content, params, user, ActionStep.AfterAction);
    }

    /**
     * 从参数 step 所指的步骤(默认执行前脚本)起执行按钮, 经 DocumentService.dispatch
     */
    public JSONObject execute(String applicationId, String id, String content, ParamsTable params, IUser user)
            throws Exception {
        String step = params.getParameterAsString("step");
        // The step parameter must equal an ActionStep constant name exactly; any other text makes
        // valueOf throw IllegalArgumentException. A blank value starts at BeforeAction.
        return dispatch(applicationId, id, content, params, user,
                StringUtil.isBlank(step) ? ActionStep.BeforeAction : ActionStep.valueOf(step));
    }

    private JSONObject dispatch(String applicationId, String id, String content, ParamsTable params, IUser user,
                                ActionStep step) {
        CreatedDocumentCommandResult result = documentService.dispatch(
                CreatedDocumentCommand.create(content, applicationId, id, params, user, step));
        JSONObject json = new JSONObject();
        // The response reports the step the result says it executed, not the step that was
        // requested.
        json.put("success", result.isSuccess());
        json.put("step", result.getExecutedStep());
        json.put("result", result.getResult());
        return json;
    }

    public String archive(String applicationId, String docId, IUser user, ParamsTable params) throws Exception {
        Document doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
        if (doc == null) {
            throw new SaasNofoundException("文档不存在");
        }
        Connection conn = PersistenceUtils.getConnection(applicationId);
        // Deleting first and then inserting keeps one archive row per document id, so archiving
        // again replaces the earlier snapshot.
        ConnectionManager.update(conn, "DELETE FROM T_DOCUMENT_ARCHIVE WHERE ID=?", docId);
        // CONTENT holds the whole document serialized by fastjson, stamped with the user's id and
        // the current time.
        ConnectionManager.update(conn, "INSERT INTO T_DOCUMENT_ARCHIVE(ID,FORMID,FORMNAME,DOMAINID,CONTENT,ARCHIVER,ARCHIVEDATE)"
                + " VALUES(?,?,?,?,?,?,?)", docId, doc.getFormid(), doc.getFormname(), doc.getDomainid(),
                JSON.toJSONString(doc), user.getId(), new Timestamp(System.currentTimeMillis()));
        return "归档成功";
    }

    /**
     * 保存文档并启动流程(参数 _flowid 所指的, 否则应用的第一个流程); 文档随流程的发起保存
     */
    public Document saveStartWorkFlow(String applicationId, Document doc, IUser user, ParamsTable params) throws Exception {
        String flowId = params.getParameterAsString("_flowid");
        // Without _flowid, the first flow in the list the service returns is used, so the choice
        // follows that list's order.
        if (StringUtil.isBlank(flowId)) {
            List<BillDefiVO> flows = DesignTimeServiceManager.billDefiDesignTimeService().list(applicationId, null);
            if (flows.isEmpty()) {
                throw new OBPMValidateException("应用没有流程");
            }
            flowId = flows.get(0).getId();
        }
        // nextId is optional and passed through unchanged; the same doc instance given in is
        // returned.
        workflowService.initiate(params, user, doc, flowId, null, params.getParameterAsString("nextId"), applicationId);
        return doc;
    }

    public Document copy(String applicationId, Document doc, IUser user, ParamsTable params) throws Exception {
        doc = doc.getForm().createDocument(doc, params, user);
        // The copy loses the source's state id and last flow operation, and restarts at version 0
        // with a new creation time before it is saved.
        doc.setStateid(null);
        doc.setLastFlowOperation(null);
        doc.setVersions(0);
        doc.setCreated(new Date());
        RunTimeServiceManager.documentProcess(applicationId).doCreateOrUpdate(doc, user);
        return doc;
    }

    public void clear(String applicationId, IUser user, String formId) throws Exception {
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        // Ids are read in full first and then removed one by one outside a transaction; an
        // exception stops the loop, and the documents already removed stay removed.
        for (String id : docIds(applicationId, formId)) {
            dProcess.doRemove(id);
        }
    }

    public String exportExcel(String viewId, String actId, IUser user, ParamsTable params, OutputStream out,
                              String[] docIds) throws Exception {
        AbstractView view = DesignTimeServiceManager.viewDesignTimeService().doView(viewId);
        if (view == null) {
            throw new SaasNofoundException("视图不存在");
        }
        Form form = DesignTimeServiceManager.formDesignTimeService().doView(view.getRelatedForm());
        // Copied into a new list so the filtering below does not touch the view's own column list.
        List<Column> columns = new ArrayList<>(view.getColumns());
        // A view without columns exports one column per data field of the form, headed by its
        // label or name and read by field name.
        if (columns.isEmpty()) {
            for (FormField field : form.dataFields()) {
                Column c = new Column();
                c.setId(field.getId());
                c.setName(field.labelOrName());
                c.setFieldName(field.getName());
                columns.add(c);
            }
        }
        String select = params.getParameterAsString("selectColumns");
        // selectColumns is either a JSON string array or a list split on commas or semicolons;
        // parts are not trimmed, so "a, b" yields " b". A column stays when its id or its name is
        // listed.
        if (!StringUtil.isBlank(select)) {
            List<String> names = select.trim().startsWith("[") ? JSON.parseArray(select, String.class)
                    : Arrays.asList(select.split("[,;]"));
            columns.removeIf(c -> !names.contains(c.getId()) && !names.contains(c.getName()));
        }
        // Explicit ids are exported in the given order; otherwise every document of the form in
        // the view's application is exported.
        List<String> ids = docIds != null && docIds.length > 0 ? Arrays.asList(docIds) : docIds(view.getApplicationid(), form.getId());
        // The total is stored before any row is written so that it pairs with excelExportCount,
        // which grows row by row.
        MemoryCacheUtil.putToPrivateSpace("excelRowCount", ids.size(), user);
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(form.getApplicationid());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(view.getName());
            Row head = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                head.createCell(i).setCellValue(columns.get(i).getName());
            }
            for (String id : ids) {
                Document doc = dProcess.doView(id);
                // Data rows follow header row 0, one per id. An id whose document is not found
                // still gets an empty row, so row n always belongs to the nth id.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int i = 0; doc != null && i < columns.size(); i++) {
                    Object value = doc.getItemValue(columns.get(i).getFieldName());
                    // Numbers become numeric cells, Dates become text in the format above, other
                    // values use toString, and a null value leaves the cell absent.
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value instanceof Date ? dateFormat.format(value) : value.toString());
                    }
                }
                // The row number equals the count of ids handled so far; for example, after the
                // third id it is 3.
                MemoryCacheUtil.putToPrivateSpace("excelExportCount", row.getRowNum(), user);
            }
            // Only the workbook is closed by the try; the caller keeps ownership of out and must
            // close it.
            wb.write(out);
        }
        return "success";
    }

    public String share(String applicationId, String docId, IUser user, ParamsTable params, String transpond,
                        String handleUrl, String receiverid, Boolean email, Boolean msm) throws Exception {
        Document doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
        if (doc == null) {
            throw new SaasNofoundException("文档不存在");
        }
        // Null parts become empty strings, so with both null the text is a single newline.
        String text = (transpond == null ? "" : transpond) + "\n" + (handleUrl == null ? "" : handleUrl);
        List<String> mails = new ArrayList<>();
        List<String> mobiles = new ArrayList<>();
        // String.valueOf turns a null receiverid into the text "null", which is then looked up as
        // an id. Each part is trimmed before the query.
        for (String id : String.valueOf(receiverid).split("[;,]")) {
            for (Map<String, Object> r : ConnectionManager.query("SELECT EMAIL, TELEPHONE FROM T_USER WHERE ID=?", id.trim())) {
                // A user with both an email and a telephone is added to both lists; duplicates are
                // not removed.
                if (!StringUtil.isBlank((String) r.get("EMAIL"))) {
                    mails.add((String) r.get("EMAIL"));
                }
                if (!StringUtil.isBlank((String) r.get("TELEPHONE"))) {
                    mobiles.add((String) r.get("TELEPHONE"));
                }
            }
        }
        int mailCount = 0;
        int smsCount = 0;
        // Only Boolean.TRUE sends; null counts as false. SMTP host, port and sender come from
        // PropertyUtil.
        if (Boolean.TRUE.equals(email) && !mails.isEmpty()) {
            Properties props = new Properties();
            props.put("mail.smtp.host", PropertyUtil.get("mail.smtp.host"));
            props.put("mail.smtp.port", PropertyUtil.get("mail.smtp.port"));
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(PropertyUtil.get("mail.from")));
            // All addresses go in one message, so mailCount counts recipients, not messages.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", mails)));
            msg.setSubject(user.getName() + "分享了文档: " + doc.getFormname(), "UTF-8");
            msg.setText(text, "UTF-8");
            Transport.send(msg);
            mailCount = mails.size();
        }
        if (Boolean.TRUE.equals(msm) && !mobiles.isEmpty()) {
            // smsCount is whatever the gateway sender returns, not the size of the mobiles list.
            smsCount = new GatewaySender().battchSendMessage(mobiles.toArray(new String[0]), text);
        }
        return "分享成功: 邮件" + mailCount + "封, 短信" + smsCount + "条";
    }

    public net.sf.json.JSONObject batchApprove(String applicationId, String limistStrList, String[] docIds,
                                               String actId, String attitude, String remark, ParamsTable params,
                                               IUser user) throws Exception {
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        int approved = 0;
        net.sf.json.JSONArray errors = new net.sf.json.JSONArray();
        // Each document is approved on its own. A failure is caught and recorded as "id: message",
        // and the loop goes on to the next id.
        for (int i = 0; i < docIds.length; i++) {
            try {
                workflowService.approve(params, dProcess.doView(docIds[i]), applicationId, user, attitude);
                // batchApproveCount counts successes and handledCount counts every id. Example:
                // with three ids where the second fails, the final values are 2 and 3, and errors
                // holds one entry.
                MemoryCacheUtil.putToPrivateSpace("batchApproveCount", ++approved, user);
            } catch (Exception e) {
                errors.add(docIds[i] + ": " + e.getMessage());
            }
            MemoryCacheUtil.putToPrivateSpace("handledCount", i + 1, user);
        }
        net.sf.json.JSONObject result = new net.sf.json.JSONObject();
        result.put("total", docIds.length);
        result.put("approved", approved);
        result.put("errors", errors);
        return result;
    }

    public FormDataPacket print(String applicationId, String formId, String docId, ParamsTable params, IUser user)
            throws Exception {
        Document doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
        Form form = DesignTimeServiceManager.formDesignTimeService().doView(formId);
        if (doc == null || form == null) {
            throw new SaasNofoundException("表单或文档不存在");
        }
        // One map per data field in form order; LinkedHashMap keeps the keys in name, label, value
        // order.
        List<Map<String, Object>> fields = new ArrayList<>();
        for (FormField field : form.dataFields()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", field.getName());
            f.put("label", field.labelOrName());
            f.put("value", doc.getItemValue(field.getName()));
            fields.add(f);
        }
        return new FormDataPacket(form, doc, fields);
    }

    public String improtExcel(String applicationId, String impmappingconfigid, String path, IUser user,
                              ParamsTable params, String actId, String viewId) throws Exception {
        // Parses, validates and, when there are no errors, saves.
        return importExcel(applicationId, impmappingconfigid, path, user, params, true);
    }

    public String validationExcel(String applicationId, String impmappingconfigid, String path, IUser user,
                                  ParamsTable params, String actId, String viewId) throws Exception {
        // Parses and validates every row the same way but never saves.
        return importExcel(applicationId, impmappingconfigid, path, user, params, false);
    }

    public JSONObject executeAddress(String applicationId, String actId, ParamsTable params, IUser user, String docId)
            throws Exception {
        Activity act = findActivity(actId, params);
        Document doc = new Document();
        // A blank docId leaves a new empty Document. Otherwise the user's private cache is checked
        // under docId first, and the database is read only on a miss.
        if (!StringUtil.isBlank(docId)) {
            doc = (Document) MemoryCacheUtil.getFromPrivateSpace(docId, user);
            if (doc == null) {
                doc = RunTimeServiceManager.documentProcess(applicationId).doView(docId);
            }
        }
        // The runner is obtained per session and application, and is bound to the document,
        // params, user and an empty error list before the script runs.
        IRunner runner = JavaScriptFactory.getInstance(user.getSessionid(), applicationId);
        runner.initBSFManager(doc, params, user, new ArrayList<>());
        // The label identifies the script as the activity's dispatcherUrl. The URL text is
        // HTML-decoded before it runs, and the result is returned as-is under "url".
        Object url = runner.run(act, "Activity(" + actId + ")." + act.getName() + ".dispatcherUrl",
                StringUtil.dencodeHTML(act.getDispatcherUrl()));
        JSONObject json = new JSONObject();
        json.put("url", url);
        return json;
    }

    /**
     * 读入 Excel(按导入映射配置), 每行生成文档并校验; 有错时返回各行错误(以 "$$" 连接),
     * 否则 save 时保存全部文档, 返回导入成功的提示
     */
    private String importExcel(String applicationId, String configId, String path, IUser user, ParamsTable params,
                               boolean save) throws Exception {
        // Loaded through the shared static service.
        ImpMappingConfigVO config = IMP_MAPPING_CONFIGS.doView(configId);
        if (config == null) {
            throw new SaasNofoundException("导入映射配置不存在");
        }
        Form form = DesignTimeServiceManager.formDesignTimeService().doView(config.getFormId());
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        List<Document> docs = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // The path is appended to PropertyUtil.getPath() by plain concatenation; the workbook is
        // opened read-only with no password.
        try (Workbook wb = WorkbookFactory.create(new File(PropertyUtil.getPath() + path), null, true)) {
            // A blank sheet name in the config selects the first sheet.
            Sheet sheet = StringUtil.isBlank(config.getSheetName()) ? wb.getSheetAt(0) : wb.getSheet(config.getSheetName());
            DataFormatter formatter = new DataFormatter();
            Map<Integer, String> fieldOfColumn = new LinkedHashMap<>();
            // The first row is the header. Trimmed header text is looked up in the config
            // mappings, and unmapped headers are ignored. Example: with mappings {"Name":"name"}
            // and headers "Name","Note", fieldOfColumn is {0:"name"}.
            for (Cell cell : sheet.getRow(sheet.getFirstRowNum())) {
                String field = config.getMappings().get(formatter.formatCellValue(cell).trim());
                if (field != null) {
                    fieldOfColumn.put(cell.getColumnIndex(), field);
                }
            }
            // The count covers every row after the header, blank ones included; with the header at
            // row 0 and the last row at 10, it is 10.
            MemoryCacheUtil.putToPrivateSpace("excelImportRowCount", sheet.getLastRowNum() - sheet.getFirstRowNum(), user);
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Row values are set on the table copyContextParams returns, not on params itself.
                ParamsTable rowParams = params.copyContextParams();
                boolean blank = true;
                for (Map.Entry<Integer, String> e : fieldOfColumn.entrySet()) {
                    // A missing row or cell formats to an empty string.
                    Cell cell = row == null ? null : row.getCell(e.getKey());
                    String text = formatter.formatCellValue(cell).trim();
                    // Date-formatted numeric cells are passed as Date; all other cells are passed
                    // as their trimmed formatted text.
                    if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                        rowParams.setParameter(e.getValue(), cell.getDateCellValue());
                    } else {
                        rowParams.setParameter(e.getValue(), text);
                    }
                    // A row counts as blank only when every mapped cell's text is empty. Blank
                    // rows create no document and no error.
                    blank &= text.isEmpty();
                }
                if (!blank) {
                    try {
                        Document doc = form.createDocument(rowParams, user);
                        doc.setApplicationid(applicationId);
                        doc.setParent(params.getParameterAsString("parentid"));
                        // Messages carry the 1-based spreadsheet row; for example, r = 4 is
                        // reported as row 5.
                        for (ValidateMessage m : dProcess.doValidate(doc, rowParams, user)) {
                            errors.add("第" + (r + 1) + "行: " + m.getErrmessage());
                        }
                        // The document is kept even when validation fails, but any error stops
                        // saving below. If createDocument throws, only the error is recorded.
                        docs.add(doc);
                    } catch (Exception e) {
                        errors.add("第" + (r + 1) + "行: " + e.getMessage());
                    }
                }
                // Counts rows handled so far, blank ones included, so it ends equal to
                // excelImportRowCount.
                MemoryCacheUtil.putToPrivateSpace("excelImportCount", r - sheet.getFirstRowNum(), user);
            }
        }
        // Any row error returns all messages joined by "$$", and nothing is saved even when save
        // is true.
        if (!errors.isEmpty()) {
            return String.join("$$", errors);
        }
        if (save) {
            // All documents are saved in one transaction; a failure on any of them rolls back the
            // whole batch and rethrows.
            dProcess.beginTransaction();
            try {
                for (Document doc : docs) {
                    dProcess.doCreateOrUpdate(doc, user);
                }
                dProcess.commitTransaction();
            } catch (Exception e) {
                dProcess.rollbackTransaction();
                throw e;
            }
        }
        // The count is the number of documents built. In validation mode, these documents were not
        // saved.
        return "{*[cn.elnorix.runtime.dynaform.dts.excelimport.success.total.imported]*}: " + docs.size();
    }

    /**
     * 表单的全部文档 id
     */
    private List<String> docIds(String applicationId, String formId) throws Exception {
        List<String> ids = new ArrayList<>();
        // Every document id of the form, in the order the database returns (no ORDER BY); an empty
        // list when there are none.
        for (Map<String, Object> r : ConnectionManager.query(PersistenceUtils.getConnection(applicationId), "SELECT ID FROM T_DOCUMENT WHERE FORMID=?", formId)) {
            ids.add((String) r.get("ID"));
        }
        return ids;
    }
}
