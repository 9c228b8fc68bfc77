/*
 * Groups several runtime checks in one Spring Boot test. They cover the word-field edit lock
 * shared by two signed-in users and its cleanup by a scheduled job, the local and Redis cache
 * providers, and an all-or-nothing DAO command group on a fresh H2 datasource. A last test mixes
 * log instructions, sync logs, monitor files and style repositories. Users come from
 * MacroControllerTest.signIn, and the lock lives in the static map WordEditEnv.wordFieldIsEdit,
 * which the tests read and modify directly.
 */
package cn.elnorix.runtime.dynaform.form;

import static cn.elnorix.runtime.macro.MacroControllerTest.signIn;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.Environment;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.stylerepository.StyleRepositoryVO;
import cn.elnorix.common.util.cache.*;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.form.service.WordEditEnv;
import cn.elnorix.runtime.excutor.async.*;
import cn.elnorix.runtime.helper.StyleRepositoryHelper;
import cn.elnorix.runtime.log.aspect.instruction.LogInstructionExecutor;
import cn.elnorix.runtime.system.monitor.model.SystemMonitor;
import cn.elnorix.runtime.system.monitor.util.SystemMonitorUtil;
import cn.elnorix.scheduler.SchedulerJobFactory;
import cn.elnorix.util.cache.RedisProvider;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.JSON;
import com.almevio.sync.model.log.SyncLog;
import com.almevio.sync.service.SyncLogService;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.*;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.quartz.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.*;

@SpringBootTest
@AutoConfigureMockMvc
class WordFieldTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    Scheduler scheduler;

    /**
     * data.isEdit in the response says whether another user already holds the word.
     */
    ResultActions edit(Cookie user, String word) throws Exception {
        return mvc.perform(get("/api/runtime/forms/wordfield/edit?wordid=" + word).cookie(user));
    }

    void exit(Cookie user, String word) throws Exception {
        mvc.perform(put("/api/runtime/forms/wordfield/exixtEdit?wordid=" + word).cookie(user))
                .andExpect(jsonPath("$.errmsg").value("ok"));
    }

    @Test
    void twoUsersEditOneWordAndTheScheduledJobSweepsStaleEntries() throws Exception {
        Cookie a = signIn("worda"), b = signIn("wordb");
        String word = Sequence.getSequence();
        // Order matters: a opens first and gets false; b then gets true, together with the user
        // name stored in the map entry.
        edit(a, word).andExpect(jsonPath("$.data.isEdit").value(false));
        edit(b, word).andExpect(jsonPath("$.data.isEdit").value(true))
                .andExpect(jsonPath("$.data.userName").value(WordEditEnv.wordFieldIsEdit.get(word).getUserName()));
        // b leaving does not release a's hold, so b still sees the word taken until a exits, and
        // only then gets false.
        exit(b, word);
        edit(b, word).andExpect(jsonPath("$.data.isEdit").value(true));
        exit(a, word);
        edit(b, word).andExpect(jsonPath("$.data.isEdit").value(false));

        // The entry is backdated by three minutes and the job is triggered by hand; the map is
        // then polled for up to five seconds until the sweep removes the word.
        WordEditEnv.wordFieldIsEdit.get(word).setEditTime(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        scheduler.triggerJob(JobKey.jobKey("WordFieldIsEditJob"));
        for (int i = 0; i < 50 && WordEditEnv.wordFieldIsEdit.containsKey(word); i++) {
            Thread.sleep(100);
        }
        assertFalse(WordEditEnv.wordFieldIsEdit.containsKey(word));
    }

    @Test
    void localAndRedisCaches() {
        // A null value is still stored as an element whose value is null, while a removed key
        // gives no element at all.
        IMyCache local = ((EhcacheProvider) MyCacheManager.getProviderInstance()).createCache("t", 9, false, false, 60, 60);
        local.put("none", null);
        assertNull(local.get("none").getValue());
        local.remove("none");
        assertNull(local.get("none"));

        RedisProvider redis = (RedisProvider) MyCacheManager.getProviderInstance(RedisProvider.class.getName());
        String name = "T" + Sequence.getSequence();
        redis.createCache(name, 9, false, false, 60, 60).put("k", "v");
        assertEquals("v", redis.getCache(name).get("k").getValue());
        // Redis keys take the form cacheName::key.
        assertTrue(redis.getKeys(name).contains(name + "::k"));
        redis.clearCache(name);
        assertNull(redis.getCache(name).get("k"));
    }

    @Test
    void redisCachesKeepTheirOwnUsers() {
        RedisProvider redis = (RedisProvider) MyCacheManager.getProviderInstance(RedisProvider.class.getName());
        String name = "T" + Sequence.getSequence();
        redis.createCache(name + "a", 9, false, false, 60, 60).put("k", new WebUser(new UserVO()));
        // A value put in cache a must not be visible under the same key in cache b.
        assertNull(redis.createCache(name + "b", 9, false, false, 60, 60).get("k"));
    }

    /**
     * Reached by class and method name through RuntimeDaoCommand; add uses the connection set
     * through setConnection, so that setter must run first.
     */
    public static class NoteDao {
        WrapConnection conn;

        public void setConnection(WrapConnection conn) {
            this.conn = conn;
        }

        public void add(String note) throws SQLException {
            PreparedStatement ps = conn.prepareStatement("INSERT INTO T_NOTE VALUES (?)");
            ps.setString(1, note);
            ps.execute();
        }
    }

    @Test
    void daoCommandGroupsCommitAllOrNothing() throws Exception {
        // A fresh in-memory database and datasource id keep this test's data apart from the
        // others.
        String url = "jdbc:h2:mem:" + Sequence.getSequence() + ";DB_CLOSE_DELAY=-1", ds = Sequence.getSequence();
        File dir = new File(Environment.getInstance().getWorkspaceRootPath(), "datasource");
        dir.mkdirs();
        // The datasource file is written directly; an application bound to it is then saved and
        // its scheduler jobs started.
        Files.write(new File(dir, ds + ".json").toPath(), JSON.toJSONBytes(Map.of("id", ds, "url", url, "username", "sa")));
        Application app = new Application();
        app.setId(Sequence.getSequence());
        app.setName("notes");
        app.setDatasourceId(ds);
        DesignTimeServiceManager.applicationDesignTimeService().save(app);
        new SchedulerJobFactory().start(app);

        RuntimeDaoCommandGroup ok = new RuntimeDaoCommandGroup(), bad = new RuntimeDaoCommandGroup();
        for (String note : new String[]{"a", "b"}) {
            ok.add(new RuntimeDaoCommand(NoteDao.class.getName(), "add", new Object[]{note}, app.getId()));
        }
        for (String note : new String[]{"c", "a"}) {
            bad.add(new RuntimeDaoCommand(NoteDao.class.getName(), "add", new Object[]{note}, app.getId()));
        }
        // The table is created after the groups are built, since commands only run when an
        // executor executes them.
        Connection c = DriverManager.getConnection(url, "sa", "");
        c.createStatement().execute("CREATE TABLE T_NOTE (NOTE VARCHAR(20) PRIMARY KEY)");
        new RuntimeDaoCommandExecutor(ok).execCommandGroup();
        // The bad group inserts c and then a duplicate a; the primary key rejects a, and the final
        // check finding only a,b shows that c was rolled back with it.
        assertThrows(SQLException.class, () -> new RuntimeDaoCommandExecutor(bad).execCommandGroup());
        ResultSet rs = c.createStatement().executeQuery("SELECT LISTAGG(NOTE, ',') WITHIN GROUP (ORDER BY NOTE) FROM T_NOTE");
        rs.next();
        assertEquals("a,b", rs.getString(1));
    }

    @Test
    void logInstructionsSyncLogsMonitorAndStyles() throws Exception {
        // Two queued instructions must each count down once within five seconds, which proves the
        // executor runs what is put on it.
        CountDownLatch ran = new CountDownLatch(2);
        LogInstructionExecutor.getInstance().put(ran::countDown);
        LogInstructionExecutor.getInstance().put(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        SyncLog log = new SyncLog();
        log.setId(Sequence.getSequence());
        log.setStatus("sent");
        // Saving the same id a second time updates the row, so STATUS reads done.
        SyncLogService.createOrUpdate(log);
        log.setStatus("done");
        SyncLogService.createOrUpdate(log);
        assertEquals("done", ConnectionManager.query("SELECT STATUS FROM T_SYNC_LOG WHERE ID=?", log.getId()).get(0).get("STATUS"));

        String path = Files.createTempDirectory("monitor") + "/m.txt";
        SystemMonitor m = new SystemMonitor();
        m.setCpuLoad(0.5);
        // After two writes to the same path, the second entry read back must parse to cpuLoad 0.5.
        SystemMonitorUtil.writeFile(m, path);
        SystemMonitorUtil.writeFile(m, path);
        assertEquals(0.5, JSON.parseObject(SystemMonitorUtil.readFile(path).get(1)).getDouble("cpuLoad"));

        StyleRepositoryVO style = new StyleRepositoryVO();
        style.setId(Sequence.getSequence());
        // The application id equals the style id, so the lookup by application finds exactly this
        // one style.
        style.setApplicationid(style.getId());
        style.setContent(".a{}");
        DesignTimeServiceManager.styleRepositoryDesignTimeService().save(style);
        assertEquals(1, new StyleRepositoryHelper().get_listStyleByApp(style.getId()).size());
        assertEquals(".a{}", StyleRepositoryHelper.getStyleContent(style.getId()));
    }
}
