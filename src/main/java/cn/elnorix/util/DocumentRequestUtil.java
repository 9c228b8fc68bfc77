/*
 * Builds a ParamsTable from a request and optionally merges a JSON body into it. The table starts
 * with every request parameter, the session id and the request itself. From the body, top-level
 * keys other than document become parameters. The document's formId, viewId, parentId and id fill
 * formId, viewId, parentId and docId when those are still unset, and with withItems the document's
 * items are added as well. mergeContent is also reached through ParamsTableUtil.
 */
package cn.elnorix.util;

import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 由请求组装参数表
 */
public class DocumentRequestUtil {

    private static final String[] DOC_KEYS = {"formId", "viewId", "parentId", "id"};

    /**
     * 请求参数(多值为 String[]), 会话 id 与请求本身
     */
    public static ParamsTable getParams(HttpServletRequest request) {
        ParamsTable params = new ParamsTable();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            String[] values = entry.getValue();
            // A single-valued parameter is stored as a plain String and a multi-valued one as the
            // array; a=1&b=2&b=3 gives a as "1" and b as ["2","3"].
            params.setParameter(entry.getKey(), values.length == 1 ? values[0] : values);
        }
        // getSession creates a session when the request has none.
        params.setSessionid(request.getSession().getId());
        params.setHttpRequest(request);
        return params;
    }

    /**
     * 请求参数加上包体: 包体中 document 之外的各项, 以及文档的表单、视图、父文档与文档 id;
     * withItems 时文档的字段值也作为参数
     */
    public static ParamsTable parseRequestParams(HttpServletRequest request, String domainId, String actId,
                                                 String content, boolean withItems) {
        ParamsTable params = getParams(request);
        params.setParameter("domainid", domainId);
        return mergeContent(params, actId, content, withItems);
    }

    static ParamsTable mergeContent(ParamsTable params, String actId, String content, boolean withItems) {
        // _activityid is set even when the body is blank.
        params.setParameter("_activityid", actId);
        if (StringUtil.isBlank(content)) {
            return params;
        }
        // The body must be a JSON object, or JSON.parseObject throws out of this method.
        JSONObject json = JSON.parseObject(content);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            if (!"document".equals(entry.getKey())) {
                params.setParameter(entry.getKey(), entry.getValue());
            }
        }
        JSONObject doc = json.getJSONObject("document");
        if (doc != null) {
            for (String key : DOC_KEYS) {
                // Only id is stored under another name, docId; the other three keys keep their
                // names.
                String name = "id".equals(key) ? "docId" : key;
                // A value already present, from the request or the top-level body, is kept:
                // formId=A in the query with document.formId=B leaves A.
                if (params.getParameter(name) == null && doc.get(key) != null) {
                    params.setParameter(name, doc.get(key));
                }
            }
            JSONObject items = doc.getJSONObject("items");
            // Item fields are set last, after the request, body and document keys, and only when
            // withItems is true.
            if (withItems && items != null) {
                items.forEach(params::setParameter);
            }
        }
        return params;
    }
}
