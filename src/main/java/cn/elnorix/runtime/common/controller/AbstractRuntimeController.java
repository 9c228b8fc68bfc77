package cn.elnorix.runtime.common.controller;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.controller.ResourceNotFoundException;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.service.RunTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.DocumentProcess;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.util.DocumentRequestUtil;

import com.alibaba.fastjson.JSONObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 运行时控制器基类: 请求、会话、参数、当前用户与统一返回
 */
public abstract class AbstractRuntimeController {

    @Autowired
    protected HttpServletRequest request;

    @Autowired
    protected HttpSession session;

    protected ParamsTable getParams() {
        return DocumentRequestUtil.getParams(request);
    }

    protected WebUser getUser() {
        return AuthTimeServiceManager.getWebUser(request);
    }

    protected String getDomain() {
        IUser user = getUser();
        return user != null ? user.getDomainid() : request.getParameter("domainid");
    }

    protected Resource success(String msg, Object data) {
        return new Resource(0, msg, data);
    }

    protected Resource error(int code, String msg, Object errors) {
        return new Resource(code, msg, null, errors);
    }

    protected Resource error(Exception e) {
        return new Resource(500, e.getMessage(), null);
    }

    protected Resource resourceNotFound(ResourceNotFoundException e) {
        return new Resource(404, e.getMessage(), null);
    }

    /**
     * 由请求包体(baseJsonPath 处的文档 JSON)组装文档: 已存在的文档取出后以提交的字段值覆盖, 否则由表单新建
     */
    @SuppressWarnings("unchecked")
    protected Document prepareDocument(String content, String applicationId, String baseJsonPath, ParamsTable params)
            throws Exception {
        DocumentContext parse = JsonPath.parse(content,
                Configuration.defaultConfiguration().addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL));
        String formid = parse.read(baseJsonPath + ".formId");
        String viewid = parse.read(baseJsonPath + ".viewId");
        String stateid = parse.read(baseJsonPath + ".stateId");
        String parentid = parse.read(baseJsonPath + ".parentId");
        String sign = parse.read(baseJsonPath + ".sign");
        String docId = params.getDocId();
        if (StringUtil.isBlank(docId)) {
            docId = parse.read(baseJsonPath + ".id");
        }
        String isRelate = parse.read(baseJsonPath + ".isRelate");
        List<Object> subDocuments = parse.read(baseJsonPath + ".subDocuments");
        Map<String, Object> items = parse.read(baseJsonPath + ".items");
        Map<String, Object> exparams = parse.read(baseJsonPath + ".exparams");
        if (exparams != null) {
            exparams.forEach(params::setParameter);
        }
        if (!StringUtil.isBlank(parentid)) {
            params.setParameter("relateid", parentid);
        }
        if ("true".equals(isRelate)) {
            params.setParameter("isRelate", "true");
        } else {
            parentid = "";
        }
        if (!StringUtil.isBlank(parentid)) {
            params.setParameter("parentid", parentid);
        }
        if (!StringUtil.isBlank(viewid)) {
            params.setParameter("viewid", viewid);
        }
        if (items == null) {
            return new Document();
        }
        DocumentProcess dProcess = RunTimeServiceManager.documentProcess(applicationId);
        Form form = null;
        Document doc = (Document) dProcess.doView(docId);
        if (doc == null) {
            form = DesignTimeServiceManager.formDesignTimeService().doView(formid);
            doc = dProcess.doNew(form, getUser(), params);
            doc.setId(docId);
        }
        for (Map.Entry<String, Object> entry : items.entrySet()) {
            String key = entry.getKey();
            Item item = doc.findItem(key);
            if (item == null && key.lastIndexOf("_show") > -1) {
                item = doc.findItem(key.substring(0, key.lastIndexOf("_show")));
            }
            if (item != null) {
                params.setParameter(key, entry.getValue());
                item.setValue(entry.getValue());
            }
        }
        if (!items.isEmpty() && params.getParameter("isFromRefresh") == null) {
            if (form == null) {
                form = DesignTimeServiceManager.formDesignTimeService().doView(formid);
            }
            doc = form.createDocument(doc, params, getUser());
        }
        if (!StringUtil.isBlank(parentid)) {
            doc.setParent(parentid);
        }
        if (!StringUtil.isBlank(stateid)) {
            doc.setState(stateid);
        }
        if (!StringUtil.isBlank(sign)) {
            doc.setSign(sign);
        }
        if (StringUtil.isBlank(doc.getFormid())) {
            doc.setFormid(formid);
        }
        if (StringUtil.isBlank(doc.getApplicationid())) {
            doc.setApplicationid(applicationId);
        }
        List<Document> subDocumentList = new ArrayList<>();
        if (subDocuments != null) {
            for (Object subdoc : subDocuments) {
                Map<String, Object> map = (Map<String, Object>) subdoc;
                ParamsTable newParams = params.copyContextParams();
                map.forEach((name, value) -> newParams.setParameter(name,
                        value instanceof String[] && ((String[]) value).length == 1 ? ((String[]) value)[0] : value));
                subDocumentList.add(prepareDocument(new JSONObject(map).toJSONString(), applicationId, "$", newParams));
            }
        }
        doc.setSubDocuments(subDocumentList.isEmpty() ? null : subDocumentList);
        if (parse.read(baseJsonPath + ".delete") != null) {
            doc.setDelete(true);
        }
        if (parse.read(baseJsonPath + ".edit") != null) {
            doc.setEdit(true);
        }
        return doc;
    }
}
