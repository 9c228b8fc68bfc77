/*
 * Serves every request under /magic-api/ by finding a stored API definition whose URL pattern fits
 * the request path, running its response script, and writing the result to the HTTP response. The
 * handler first resolves the definition, through the design-time cache when it is ready and
 * otherwise by a direct query. Path variables from the matched pattern are then copied into the
 * request parameters. The script result is serialized as JSON, as XML, as a file download or as
 * plain text, depending on the definition's response type. Any exception along the way becomes a
 * JSON error body.
 */
package cn.elnorix.runtime.common.controller;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.controller.ResourceNotFoundException;
import cn.elnorix.common.data.DataPackage;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.api.ApiConfig;
import cn.elnorix.designtime.api.service.ApiDesignTimeService;
import cn.elnorix.designtime.common.cache.DesignTimeSerializableCache;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.storages.DesignTimeObjectWrapper;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.util.json.JsonTmpUtil;

import com.synefen.saas.core.components.JsonProvider;
import com.synefen.saas.core.exceptions.SaasBadException;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.xml.util.PrettyXMLEventWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 处理MagicAPI 请求
 *
 */
@Component
@RequestMapping
public class MagicApiController extends AbstractRuntimeController {
    private static Logger logger = LoggerFactory.getLogger(MagicApiController.class);

    /**
     * Serializes the API definition in the invalid-script error and the map written for an empty
     * result.
     */
    private final JsonProvider jsonProvider;

    public MagicApiController(JsonProvider jsonProvider) {
        this.jsonProvider = jsonProvider;
    }

    /**
     * magicApi 接口
     */
    @RequestMapping("/magic-api/**")
    public void execute(@RequestBody(required = false) String content, HttpServletResponse response) {
        // Holds the resolved API path only so the catch block can log it; it stays empty if
        // getParams throws first.
        StringBuilder sb = new StringBuilder();
        try {
            ParamsTable params = super.getParams();

            final String requestURI = request.getRequestURI();
            String contextPath = request.getContextPath();
            // Strips the context path and the /magic-api prefix, so with context /app the URI
            // /app/magic-api/user/42 becomes /user/42.
            String apiUrl = requestURI.replace(contextPath + "/magic-api", "");
            sb.append(apiUrl);
            ApiConfig apiConfig = null;

            // Scans all definitions in query order and returns the first whose pattern fits
            // apiUrl, or null when none does; any query or matching error is wrapped with the path
            // in its message.
            Supplier<ApiConfig> extractMatchedApiConfig = () -> {
                try {
                    ApiDesignTimeService service = DesignTimeServiceManager.apiDesignTimeService();
                    // Fetches page 1 with a page size of Integer.MAX_VALUE, so every stored
                    // definition is checked in a single query.
                    DataPackage<ApiConfig> apiConfigs = service.query("", "", 1, Integer.MAX_VALUE);

                    AntPathMatcher matcher = new AntPathMatcher();

                    for (ApiConfig api : apiConfigs.getDatas()) {
                        // requestUrl 里 {} 的参数，表示任意值
                        String url = api.getRequestUrl().replaceAll("\\{[^\\}]+\\}", "**");

                        if (!matcher.match(url, apiUrl) || count(apiUrl, "/") != count(url, "/")) {
                            continue;
                        } else {
                            return api;
                        }
                    }
                } catch (Exception ex) {
                    throw new SaasBadException(String.format("匹配MagicAPi=%s发生异常", apiUrl), ex);
                }
                return null;
            };

            // When the cache is ready, the lookup is keyed by the request path and the scan is
            // passed in as the loader.
            if (DesignTimeSerializableCache.isReady()) {
                DesignTimeObjectWrapper<ApiConfig> modelWrapper = DesignTimeSerializableCache.getDesignModelWrapper(
                        DesignTimeSerializableCache.getSecondWrapperKey(apiUrl),
                        () -> DesignTimeObjectWrapper.create(extractMatchedApiConfig.get()), Integer.MAX_VALUE, false);
                if (modelWrapper != null) {
                    apiConfig = modelWrapper.getInstance();
                }
            } else {
                apiConfig = extractMatchedApiConfig.get();
            }

            // Covers both no matching definition and a cache wrapper that is null.
            if (apiConfig == null) {
                throw new ResourceNotFoundException("Api Not Found");
            }

            String applicationId = apiConfig.getApplicationid();
            // Runs before the runner is set up so that path variables such as id are already in
            // params when the script reads them.
            setParams(apiConfig.getRequestUrl(), apiUrl, params);

            params.setParameter("application", applicationId);
            // Hands the raw request body to the script under _content; the body is optional, so
            // this may be null.
            params.setParameter("_content", content);

            // Gets a runner per session id and application, then initializes it with an empty
            // Document, the request params, the current user and an empty list.
            IRunner runner = JavaScriptFactory.getInstance(session.getId(), applicationId);
            runner.initBSFManager(new Document(), params, getUser(), new ArrayList<>());

            String apiLabel = "Api(" + apiConfig.getId() + ")." + apiConfig.getName();
            // Rejects a definition with no response script before any content type is set or the
            // script is run.
            if (!StringUtils.hasLength(apiConfig.getResponseScript())) {
                throw new ResourceNotFoundException(String.format("当前的API内容无效:%s", jsonProvider.getJson(apiConfig)));
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json; charset=utf-8");
            Object result = runner.run(apiConfig, apiLabel, apiConfig.getResponseScript());

            // A Java null or a Rhino Undefined result is reported as a JSON message containing the
            // API id and path, not as an error status.
            if (result == null || (result instanceof Undefined)) {
                Map<String, Object> bodyMap = new HashMap<>();
                bodyMap.put("msg", "API返回结果为空");
                bodyMap.put("result", (result == null) ? "NULL" : result);
                bodyMap.put("getId", apiConfig.getId());
                bodyMap.put("getPath", apiConfig.getPath());

                try (PrintWriter out = response.getWriter()) {
                    out.append(jsonProvider.getJson(bodyMap));
                }

            } else {

                if ("json".equals(apiConfig.getResponseType())) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json; charset=utf-8");

                    String str = null;
                    // Collections and JSON arrays become a JSON array; anything else goes through
                    // JSONObject.fromObject.
                    if (result instanceof Collection || result instanceof JSONArray) {
                        JSONArray jsonArray = JsonTmpUtil.fromObject(result);
                        str = jsonArray.toString();
                    } else {
                        JSONObject json = JSONObject.fromObject(result);
                        // When a track parameter is sent and a user is present, the script source
                        // is added to the object under the key st.
                        if (request.getParameter("track") != null && getUser() != null) {
                            json.put("st", apiConfig.getResponseScript());
                        }
                        str = json.toString();
                    }

                    try (PrintWriter out = response.getWriter()) {
                        out.append(str);
                    }

                } else if ("xml".equals(apiConfig.getResponseType())) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/xml; charset=utf-8");

                    JSONObject json = JSONObject.fromObject(result);

                    // The converted XML has its declaration removed; the lines below add a fresh
                    // declaration and a root element named after the result's simple class name.
                    String xml = json2xml(json.toString());
                    // 以结果的类名作为根节点
                    String simpleName = result.getClass().getSimpleName();
                    xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><" + simpleName + ">" + xml
                            + "</" + simpleName + ">";

                    try (PrintWriter out = response.getWriter()) {
                        out.append(xml);
                    }

                } else if ("binary".equals(apiConfig.getResponseType())) {
                    response.setContentType("application/x-download; charset=utf-8");

                    // The binary type expects the script to return a java.io.File; any other
                    // object makes this cast throw, and the catch block handles it.
                    File file = (File) result;
                    response.setHeader("Content-Disposition",
                            "attachment;filename=\"" + URLEncoder.encode(file.getName(), "utf-8") + "\"");

                    try (InputStream inputStream = new FileInputStream(file)) {
                        ServletOutputStream outputStream = response.getOutputStream();
                        // Copies the file in 1 MB chunks until read returns -1.
                        byte[] bytes = new byte[1024 * 1024];
                        int length = 0;
                        while ((length = inputStream.read(bytes)) != -1) {
                            outputStream.write(bytes, 0, length);
                        }
                        outputStream.close();
                    }
                } else {
                    try (PrintWriter out = response.getWriter()) {
                        // Any other response type writes the result as text using Rhino's string
                        // conversion.
                        out.append(Context.toString(result));
                    }
                }
            }
        } catch (Exception e) {
            // The HTTP status is 400, while the JSON body from Resource.error carries 500 and the
            // exception message.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json; charset=utf-8");
            JSONObject json = JSONObject.fromObject(Resource.error(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    String.format("异常:%s", e.getMessage()), null));

            try (PrintWriter out = response.getWriter()) {
                out.append(json.toString());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            logger.error("执行API({})发生异常", sb, e);
        }

    }

    /**
     * Converts a JSON string to pretty-printed XML using StAXON. Any conversion failure is logged
     * and rethrown as SaasBadException. The leading 39 characters of the output, which hold the
     * generated XML declaration, are dropped, and shorter output is returned unchanged.
     */
    private static String json2xml(String json) {

        StringReader input = new StringReader(json);
        StringWriter output = new StringWriter();

        // Uses a single processing instruction and leaves namespaces unrepaired.
        JsonXMLConfig config = new JsonXMLConfigBuilder().multiplePI(false).repairingNamespaces(false).build();
        try {
            XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(input);
            XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(output);
            writer = new PrettyXMLEventWriter(writer);
            // Copies every event from the JSON reader to the XML writer; the writer must be closed
            // before output is read.
            writer.add(reader);
            reader.close();
            writer.close();
        } catch (Exception e) {
            logger.error("json2xml 发生异常:{}", json, e);
            throw new SaasBadException("json2xml 发生异常", e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 去掉生成的 XML 声明
        if (output.toString().length() >= 39) {
            return output.toString().substring(39);
        } else {
            return output.toString();
        }
    }

    /**
     * Counts occurrences of target in content, and returns whatever has been counted if an
     * exception is logged.
     */
    private static int count(String content, String target) {
        int count = 0;
        int index = 0;
        try {
            // The search starts at index 1 and stops at a result of 0 or -1, so a match at
            // position 0 is never counted. For example, /a/b gives 1, from the slash at index 2.
            // Both paths are counted this way, so the comparison in the matcher stays consistent.
            while ((index = content.indexOf(target, index + 1)) > 0) {
                count++;
            }
        } catch (Exception e) {
            logger.error("count 发生异常:content={}, target={}", content, target, e);
        }
        return count;
    }

    /**
     * Copies path variables into params by comparing the pattern and the actual path segment by
     * segment; identical strings add nothing.
     */
    private void setParams(String before, String latest, ParamsTable params) {
        // Relies on the equal slash counts from matching so that both arrays are aligned; the loop
        // uses s1's length to index s2.
        if (!before.equals(latest)) {
            String[] s1 = before.split("/");
            String[] s2 = latest.split("/");
            for (int i = 0; i < s1.length; i++) {
                String key = s1[i];
                String val = s2[i];
                if (!key.equals(val)) {
                    // Drops the first and last characters of a differing pattern segment to get
                    // the name. For example, /user/{id} against /user/42 sets id to 42.
                    params.setParameter(key.substring(1, key.length() - 1), val);
                }
            }
        }
    }

}
