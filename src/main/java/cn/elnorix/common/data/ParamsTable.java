/*
 * Holds request parameters by name together with the session id and the servlet request. Helpers
 * read a parameter as text or boolean whatever form it was stored in.
 */
package cn.elnorix.common.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求参数表
 */
public class ParamsTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new HashMap<>();

    private String sessionid;

    /**
     * Transient, so a serialized copy keeps the parameters and session id but loses the request.
     */
    private transient HttpServletRequest httpRequest;

    public void setParameter(String name, Object value) {
        params.put(name, value);
    }

    public Object getParameter(String name) {
        return params.get(name);
    }

    public String getParameterAsString(String name) {
        Object value = params.get(name);
        // Arrays and collections yield their first element, and an empty one gives null; any other
        // value gives its toString, so {"a","b"} gives a.
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length > 0 ? values[0] : null;
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : String.valueOf(values.iterator().next());
        }
        return value != null ? value.toString() : null;
    }

    public boolean getParameterAsBoolean(String name) {
        // Only a case-insensitive true gives true; a missing value or any other text gives false.
        return Boolean.parseBoolean(getParameterAsString(name));
    }

    public void removeParameter(String name) {
        params.remove(name);
    }

    /**
     * Returns the live map, so changes made through it affect this table.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public String getDocId() {
        return getParameterAsString("docid");
    }

    /**
     * 复制上下文参数(会话与请求), 不含普通参数
     */
    public ParamsTable copyContextParams() {
        ParamsTable copy = new ParamsTable();
        copy.setSessionid(sessionid);
        copy.setHttpRequest(httpRequest);
        return copy;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }
}
