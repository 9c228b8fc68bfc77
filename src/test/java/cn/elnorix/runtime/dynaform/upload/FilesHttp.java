/*
 * Base for the upload tests: starts the program on a random port and, before the first test, signs
 * up a fresh user. It then writes datasource, application and form descriptions as JSON files into
 * the workspace and creates the application's tables and the form's table on an in-memory H2
 * database. The user and its access-token cookie are kept in static fields shared by every
 * subclass. Each request goes out through java.net.http with that cookie; json and code decode the
 * answer, and upload builds a multipart body by hand.
 */
package cn.elnorix.runtime.dynaform.upload;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.Environment;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.Security;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.ApplicationInitDAO;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.form.ejb.FormTableProcessBean;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import static java.nio.charset.StandardCharsets.*;

/** HTTP to the started program as a signed-in user; an application on H2 with a form of fields attach and code. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class FilesHttp {
    public static final String APP = "files-app", FORM = "files-form";
    public static WebUser user;
    static String cookie;
    @LocalServerPort
    int port;

    @BeforeEach
    void signInAndWorkspace() throws Exception {
        // user is assigned last, so a setup that failed part-way is attempted again before the
        // next test.
        if (user != null) {
            return;
        }
        UserVO u = new UserVO();
        u.setLoginno("files" + System.nanoTime());
        u.setLoginpwd("pw");
        u.setDomainid(AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId());
        AuthTimeServiceManager.userRuntimeService().doCreate(u);
        // The cookie carries a token made from the new user's id, and send attaches it to every
        // request.
        cookie = "accessToken=" + Security.getToken(u.getId());
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so the tables created here remain for later tests.
        write("datasource", "{id:'files-ds',url:'jdbc:h2:mem:files;DB_CLOSE_DELAY=-1',username:'sa',password:''}");
        write("application", "{id:'files-app',name:'Files',datasourceId:'files-ds'}");
        write("form", "{id:'files-form',applicationid:'files-app',name:'FilesForm',fields:[{id:'f1',name:'attach',fieldtype:'TEXT'},{id:'f2',name:'code'}]}");
        // The datasource is looked up only after its JSON file is written, and the form table is
        // built only after the application tables exist.
        DataSource ds = DesignTimeServiceManager.dataSourceDesignTimeService().findById("files-ds");
        new ApplicationInitDAO(new WrapConnection(ds.getSqlDataSource(), ds.getConnection(), null, APP)).initTables();
        new FormTableProcessBean(APP).createOrUpdateDynaTable(DesignTimeServiceManager.formDesignTimeService().doView(FORM), null);
        user = new WebUser(u);
    }

    static void write(String kind, String json) throws Exception {
        // Stores a description as <id>.json under the workspace folder for its kind, reading the
        // id from the JSON itself, which may use single quotes.
        File dir = new File(Environment.getInstance().getWorkspaceRootPath(), kind);
        dir.mkdirs();
        Files.writeString(new File(dir, JSON.parseObject(json).getString("id") + ".json").toPath(), json);
    }

    public static File real(String path) {
        // Appends the path as given to the upload root, so callers pass paths that start with a
        // slash, such as /uploads/....
        return new File(PropertyUtil.getPath() + path);
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    public HttpResponse<byte[]> send(String method, String path, String type, byte[] body) throws Exception {
        // Without a type the request is sent as text/plain, and without a body it carries none.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Cookie", cookie)
                .header("Content-Type", type == null ? "text/plain" : type)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public JSONObject json(String method, String path, String type, byte[] body) throws Exception {
        return JSON.parseObject(new String(send(method, path, type, body).body(), UTF_8));
    }

    public int code(String method, String path, byte[] body) throws Exception {
        // fastjson's getIntValue yields 0 when errcode is missing, so a 0 here stands for both an
        // explicit 0 and no errcode at all.
        return json(method, path, null, body).getIntValue("errcode");
    }

    /** POSTs one file as the multipart field `field`. */
    public JSONObject upload(String path, String field, String name, byte[] data) throws Exception {
        // The boundary is B, and the part has no Content-Type of its own.
        String head = "--B\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name + "\"\r\n\r\n";
        // The head is encoded as UTF-8, and every piece is mapped byte for byte through
        // ISO-8859-1, whose 256 characters match the 256 byte values. The final
        // getBytes(ISO_8859_1) therefore yields the exact UTF-8 name bytes and the unchanged file
        // bytes: a three-byte Chinese character stays three bytes.
        String body = new String(head.getBytes(UTF_8), ISO_8859_1) + new String(data, ISO_8859_1) + "\r\n--B--\r\n";
        return json("POST", path, "multipart/form-data; boundary=B", body.getBytes(ISO_8859_1));
    }
}
