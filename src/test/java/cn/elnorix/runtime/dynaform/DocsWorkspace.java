/*
 * Sets up an isolated workspace for tests by writing JSON definition files for a datasource, an
 * application and a form into the workspace root, and offers helpers to sync the form tables and
 * to log in a new user. The constructor writes all three files, so a new instance is ready to
 * sync. Tests may change fields or activities and call saveForm again to rewrite the form file.
 * login fills session and token, which as() then attaches to later requests.
 */
package cn.elnorix.runtime.dynaform;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.Environment;
import cn.elnorix.util.sequence.Sequence;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.Cookie;

import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 测试工作空间: 一个 H2 内存库上的应用与其表单; 以及登录的新用户
 */
public class DocsWorkspace {

    /**
     * Dashes are dropped and ten characters are kept; the uid suffixes every id, the form name and
     * the database name, so workspaces never share data.
     */
    public final String uid = Sequence.getSequence().replace("-", "").substring(0, 10);
    /**
     * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes, so
     * tests can open their own connections and inspect what the server created.
     */
    public final String appId = "app" + uid, formId = "form" + uid, dbUrl = "jdbc:h2:mem:app" + uid + ";DB_CLOSE_DELAY=-1";
    /** 表单的字段与按钮(JSON 数组的内容) */
    public String fields = "{\"id\":\"f1\",\"name\":\"title\",\"label\":\"Title\",\"required\":true},"
            + "{\"id\":\"f2\",\"name\":\"amount\",\"fieldtype\":\"NUMBER\",\"validateScript\":"
            + "\"var a = $CURRDOC.getItemValue('amount'); a != null && a < 0 ? 'Amount must not be negative' : ''\"},"
            + "{\"@type\":\"cn.elnorix.runtime.dynaform.form.ejb.ButtonField\",\"id\":\"b1\",\"name\":\"calc\"}", activities = "";

    public DocsWorkspace() throws Exception {
        write("datasource", "{\"id\":\"ds" + uid + "\",\"name\":\"ds\",\"url\":\"" + dbUrl + "\",\"username\":\"sa\",\"password\":\"\"}");
        write("application", "{\"id\":\"" + appId + "\",\"name\":\"App" + uid + "\",\"datasourceId\":\"ds" + uid + "\"}");
        saveForm();
    }

    public void saveForm() throws Exception {
        write("form", "{\"id\":\"" + formId + "\",\"applicationid\":\"" + appId + "\",\"name\":\"Order" + uid
                + "\",\"fields\":[" + fields + "],\"activities\":[" + activities + "]}");
    }

    public void write(String kind, String json) throws Exception {
        File dir = new File(Environment.getInstance().getWorkspaceRootPath(), kind);
        dir.mkdirs();
        // The file is named after the leading "id" value: for {"id":"app123",...} the regex
        // captures app123 and writes app123.json; text that does not start with {"id":" keeps its
        // whole text as the name.
        Files.write(new File(dir, json.replaceFirst("^\\{\"id\":\"([^\"]+)\".*$", "$1") + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** 同步应用的表单表并等同步结束 */
    public void syncForms(MockMvc mvc) throws Exception {
        mvc.perform(post("/api/runtime/synchronization/forms").param("applicationId", appId));
        // Polls the status every 100 ms for at most 100 rounds (about ten seconds) while it still
        // shows the in-progress text, and returns without failing if the limit is reached.
        for (int i = 0; i < 100 && mvc.perform(get("/api/runtime/synchronization/forms/status")).andReturn()
                .getResponse().getContentAsString().contains("正在同步中"); i++) {
            Thread.sleep(100);
        }
    }

    public MockHttpSession session;
    public Cookie token;

    /** 以登录的用户发请求 */
    public MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request) {
        return request.session(session).cookie(token);
    }

    /** 新用户登录 */
    public void login(MockMvc mvc) throws Exception {
        UserVO u = new UserVO();
        u.setLoginno("docs" + Sequence.getSequence().substring(0, 8));
        u.setName(u.getLoginno());
        u.setLoginpwd("pw");
        u.setDomainid(AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId());
        AuthTimeServiceManager.userRuntimeService().doCreate(u);
        // The password goes out as its Base64 with the first two characters moved to the end: "pw"
        // encodes to "cHc=", which is sent as "c=cH".
        String b = Base64.getEncoder().encodeToString("pw".getBytes());
        session = new MockHttpSession();
        // The accessToken cookie is kept with the session; getCookie gives null if the response
        // sets no such cookie.
        token = mvc.perform(post("/api/runtime/login/loginWithCiphertext2").session(session)
                .contentType(MediaType.APPLICATION_JSON).content("{\"domainName\":\"default\",\"username\":\""
                        + u.getLoginno() + "\",\"password\":\"" + b.substring(2) + b.substring(0, 2) + "\",\"checkcode\":\"\"}"))
                .andReturn().getResponse().getCookie("accessToken");
    }
}
