/*
 * Drives the script debugger's HTTP endpoints with one signed-in user per test: turning debug mode
 * on, setting a break, running a saved script until it suspends, stepping, evaluating an
 * expression, resuming, and reading and clearing the script log. runScript saves a script as a
 * Magic API and calls it on another thread. Meanwhile the test thread controls the debugger
 * through call, which creates the user lazily and sends every request with the same session and
 * cookie.
 */
package cn.elnorix.runtime.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.model.api.ApiConfig;
import cn.elnorix.common.util.Security;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.util.sequence.Sequence;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
public class MacroControllerTest {

    @Autowired
    MockMvc mvc;

    /**
     * With JUnit's default per-method lifecycle, each test gets its own session and, through call,
     * its own user.
     */
    MockHttpSession session = new MockHttpSession();

    Cookie token;

    /** the token of a new user of the first domain */
    public static Cookie signIn(String prefix) throws Exception {
        UserVO u = new UserVO();
        // The first 8 characters of a new sequence keep login names distinct between calls.
        u.setLoginno(prefix + Sequence.getSequence().substring(0, 8));
        u.setName(u.getLoginno());
        u.setDomainid(AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId());
        AuthTimeServiceManager.userRuntimeService().doCreate(u);
        return new Cookie("accessToken", Security.getToken(u.getId()));
    }

    ResultActions call(MockHttpServletRequestBuilder b) throws Exception {
        // Both tests call this before runScript, so the worker thread only reads a token that is
        // already set.
        token = token == null ? signIn("macro") : token;
        return mvc.perform(b.session(session).cookie(token));
    }

    /** a Magic API of this session, run in another thread as the debugger may hold it */
    CompletableFuture<String> runScript(String script) {
        ApiConfig api = new ApiConfig();
        api.setId(Sequence.getSequence());
        api.setRequestUrl("/macro/" + api.getId());
        api.setResponseType("text");
        api.setResponseScript(script);
        DesignTimeServiceManager.apiDesignTimeService().save(api);
        // supplyAsync runs on the common pool. Checked exceptions are wrapped because the supplier
        // cannot throw them, and they surface from get as an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(get("/magic-api" + api.getRequestUrl())).andReturn().getResponse().getContentAsString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void debugModeBreaksStepsAndEvaluates() throws Exception {
        call(put("/api/runtime/macro/debug?isDebug=true")).andExpect(jsonPath("$.data.debug").value(true));
        call(get("/api/runtime/macro/isdebug")).andExpect(jsonPath("$.data").value(true));
        // With nothing suspended, go is expected to fail with errcode 500.
        call(put("/api/runtime/macro/conduct?action=go")).andExpect(jsonPath("$.errcode").value(500));
        // A pending break makes the next script stop at its first line.
        call(put("/api/runtime/macro/conduct?action=break")).andExpect(jsonPath("$.data.breakPending").value(true));

        CompletableFuture<String> run = runScript("var a = 20;\nvar b = a + 1;\n'r' + b");
        // Polls refresh at most 50 times, 100 ms apart (about 5 seconds), until the script reports
        // that it is suspended.
        for (int i = 0; i < 50 && !call(put("/api/runtime/macro/refresh")).andReturn().getResponse()
                .getContentAsString().contains("\"suspended\":true"); i++) {
            Thread.sleep(100);
        }
        call(put("/api/runtime/macro/refresh")).andExpect(jsonPath("$.data.lineNumber").value(1))
                .andExpect(jsonPath("$.data.source").value("var a = 20;\nvar b = a + 1;\n'r' + b"));
        call(put("/api/runtime/macro/conduct?action=step_over"))
                .andExpect(jsonPath("$.data.lineNumber").value(2)).andExpect(jsonPath("$.data.variables.a").value("20"));
        call(put("/api/runtime/macro/evalexpr").content("a * 2")).andExpect(jsonPath("$.data").value("40"));
        call(put("/api/runtime/macro/conduct?action=go")).andExpect(jsonPath("$.data.running").value(false));
        // After go the script finishes: b = 20 + 1 = 21, so the response is r21.
        assertEquals("r21", run.get(5, TimeUnit.SECONDS));

        call(put("/api/runtime/macro/debug?isDebug=false"));
        call(get("/api/runtime/macro/isdebug")).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void scriptLogFillsTheMacroLogUntilCleared() throws Exception {
        call(put("/api/runtime/macro/debug?isDebug=true"));
        assertEquals("done", runScript("println('step ' + 1); 'done'").get(5, TimeUnit.SECONDS));
        // println output is collected with an HTML line break appended. After clear=true the log
        // returns its empty-log placeholder text.
        call(get("/api/runtime/macro/log")).andExpect(jsonPath("$.data.data").value("step 1</br>"));
        call(get("/api/runtime/macro/log?clear=true"));
        call(get("/api/runtime/macro/log")).andExpect(jsonPath("$.data.data").value("暂无日志信息..."));
    }
}
