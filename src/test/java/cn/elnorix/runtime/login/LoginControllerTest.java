/*
 * Exercises the sign-in endpoints through MockMvc, plus one real HTTP call via TestRestTemplate
 * for the check-code image. It covers language word lists, check codes and the login page
 * configuration. It also covers password login with its lock, expiry and failure counting, debug
 * login, agent and proxy login, logout, SMS sending and a third-party authorization login. Each
 * test creates its own users with password pw in the default domain. Outside gateways are replaced
 * by local stub servers on free ports, whose addresses reach the program through system properties
 * restored in finally blocks.
 */
package cn.elnorix.runtime.login;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.stubs.DingTalkServer;
import cn.elnorix.stubs.SmsGatewayServer;
import cn.elnorix.util.sequence.Sequence;

import com.sun.net.httpserver.HttpServer;

import java.util.Base64;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class LoginControllerTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    TestRestTemplate rest;

    static String domainId() throws Exception {
        return AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId();
    }

    /** 新用户, 密码 pw */
    static UserVO user(String prefix) throws Exception {
        UserVO u = new UserVO();
        // The loginno is the prefix plus the first eight characters of a new sequence value, and
        // the name repeats it.
        u.setLoginno(prefix + Sequence.getSequence().substring(0, 8));
        u.setName(u.getLoginno());
        u.setLoginpwd("pw");
        u.setDomainid(domainId());
        AuthTimeServiceManager.userRuntimeService().doCreate(u);
        return u;
    }

    /** 登录页发送的密码: BASE64 后将末两位移到前面 */
    static String cipher(String pw) {
        // The password goes out as base64 with its first two characters moved to the end: pw
        // encodes to cHc= and is sent as c=cH.
        String b = Base64.getEncoder().encodeToString(pw.getBytes());
        return b.substring(2) + b.substring(0, 2);
    }

    /**
     * Posts the JSON login body with the cipher applied and a USERLANGUAGE=CN cookie. Passing the
     * same session across calls keeps the failure state and the CheckCode that the server holds
     * there.
     */
    ResultActions login(MockHttpSession s, String domain, String loginno, String pw, String code) throws Exception {
        String body = String.format("{\"domainName\":\"%s\",\"username\":\"%s\",\"password\":\"%s\",\"checkcode\":\"%s\"}",
                domain, loginno, cipher(pw), code);
        return mvc.perform(post("/api/runtime/login/loginWithCiphertext2").session(s).cookie(new Cookie("USERLANGUAGE", "CN"))
                .contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void pagesRedirect() throws Exception {
        mvc.perform(get("/api/login")).andExpect(redirectedUrl("signon/login.html"));
    }

    @Test
    void wordListInChineseAndEnglish() throws Exception {
        // Asking for EN both returns English words and sets the USERLANGUAGE cookie to EN.
        mvc.perform(post("/api/runtime/login/getMultiLangWordList").contentType(MediaType.APPLICATION_JSON)
                .content("{\"language\":\"EN\"}"))
                .andExpect(jsonPath("$.multiLangWordList.login").value("Sign in"))
                .andExpect(cookie().value("USERLANGUAGE", "EN"));
        mvc.perform(get("/api/debuglogin/getMultiLangWordList?language=CN"))
                .andExpect(jsonPath("$.multiLangWordList.pageLoginPassword").value("密码"));
    }

    @Test
    void checkCodeImages() throws Exception {
        MockHttpSession s = new MockHttpSession();
        mvc.perform(post("/api/runtime/login/changeCheckcodeImg").session(s))
                .andExpect(jsonPath("$.checkcode").value(startsWith("data:image/jpg;base64,")));
        // The code shown is kept in the session attribute CheckCode and is four characters long.
        assertEquals(4, ((String) s.getAttribute("CheckCode")).length());
        // This call goes over real HTTP, so the JPEG content type and the Set-Cookie header come
        // from the running server.
        ResponseEntity<byte[]> img = rest.getForEntity("/checkCodeImg", byte[].class);
        assertEquals(MediaType.IMAGE_JPEG, img.getHeaders().getContentType());
        assertNotNull(img.getHeaders().getFirst("Set-Cookie"));
    }

    @Test
    void loginPageConfigAndSkins() throws Exception {
        mvc.perform(post("/api/runtime/login/getDomainList"))
                .andExpect(jsonPath("$.result.loginTitle").value("myapps"))
                .andExpect(jsonPath("$.result.domainList[0]").value("xxxxxx1"));
        mvc.perform(post("/getSkinList2")).andExpect(jsonPath("$.H5").value("{*[H5]*}"));
    }

    @Test
    void goodPasswordSignsIn() throws Exception {
        UserVO u = user("good");
        // A correct password without a check code gives resultCode 1, the dispatcher page for the
        // H5 skin and an accessToken cookie.
        login(new MockHttpSession(), "default", u.getLoginno(), "pw", "")
                .andExpect(jsonPath("$.resultCode").value("1"))
                .andExpect(jsonPath("$.returnUrl").value("../signon/dispatcher.html?skin=H5"))
                .andExpect(cookie().exists("accessToken"));
    }

    @Test
    void thirdWrongPasswordAsksForCheckCode() throws Exception {
        UserVO u = user("wrong");
        MockHttpSession s = new MockHttpSession();
        // The first failure does not yet ask for a check code; by the third failure in the same
        // session an image is returned.
        login(s, "default", u.getLoginno(), "x", "").andExpect(jsonPath("$.checkcodeImg").value(""));
        login(s, "default", u.getLoginno(), "x", "");
        login(s, "default", u.getLoginno(), "x", "")
                .andExpect(jsonPath("$.resultCode").value("0"))
                .andExpect(jsonPath("$.checkcodeImg").value(startsWith("data:image/jpg;base64,")));
        // Once a code is required, a wrong code fails even with the right password.
        login(s, "default", u.getLoginno(), "pw", "bad!")
                .andExpect(jsonPath("$.msg").value(containsString("输入字符错误")));
        // Reading CheckCode from the session gives the right code, and the success also resets the
        // stored error count to 0.
        login(s, "default", u.getLoginno(), "pw", (String) s.getAttribute("CheckCode"))
                .andExpect(jsonPath("$.resultCode").value("1"));
        assertEquals(0, AuthTimeServiceManager.userRuntimeService().doView(u.getId()).getPwdErrorTimes());
    }

    @Test
    void lockedExpiredAndUnknown() throws Exception {
        UserVO u = user("locked");
        // lockFlag 0 marks the account as locked.
        u.setLockFlag(0);
        AuthTimeServiceManager.userRuntimeService().doUpdate(u);
        login(new MockHttpSession(), "default", u.getLoginno(), "pw", "").andExpect(jsonPath("$.msg").value("该账号已锁定"));
        UserVO old = user("old");
        // 91L makes the arithmetic long, because 91 days is 7,862,400,000 ms and lies beyond int
        // range. A password unchanged for 91 days is expected to count as expired.
        old.setLastModifyTime(new Date(System.currentTimeMillis() - 91L * 24 * 3600 * 1000));
        AuthTimeServiceManager.userRuntimeService().doUpdate(old);
        login(new MockHttpSession(), "default", old.getLoginno(), "pw", "").andExpect(jsonPath("$.msg").value("密码已过期"));
        login(new MockHttpSession(), "default", "nobody", "pw", "").andExpect(jsonPath("$.msg").value("用户不存在"));
        // Even without a session or a check code, an unknown domain with language EN is reported
        // in English.
        mvc.perform(post("/api/runtime/login/loginWithCiphertext2").cookie(new Cookie("USERLANGUAGE", "EN"))
                .contentType(MediaType.APPLICATION_JSON).content("{\"domainName\":\"nodomain\",\"username\":\"a\"}"))
                .andExpect(jsonPath("$.msg").value("Domain does not exist"));
    }

    @Test
    void debugLogin() throws Exception {
        UserVO u = user("debug");
        mvc.perform(get("/api/debuglogin/getDomainList")).andExpect(jsonPath("$.domainList", hasItem("default")));
        mvc.perform(get("/api/debuglogin/getUserList?domainName=default&username=" + u.getLoginno()))
                .andExpect(jsonPath("$.userList", contains(u.getLoginno())));
        // The username carries a (x) suffix after the login number and is still accepted. Debug
        // login sets debugToken rather than accessToken.
        mvc.perform(post("/api/debuglogin/loginWithCiphertext2").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainName\":\"default\",\"username\":\"" + u.getLoginno() + "(x)\",\"password\":\"" + cipher("pw") + "\"}"))
                .andExpect(jsonPath("$.resultCode").value("1")).andExpect(cookie().exists("debugToken"));
    }

    @Test
    void debugLoginWithWrongPasswordIsRefused() throws Exception {
        UserVO u = user("debugpw");
        mvc.perform(post("/api/debuglogin/loginWithCiphertext2").contentType(MediaType.APPLICATION_JSON)
                .content("{\"domainName\":\"default\",\"username\":\"" + u.getLoginno() + "\",\"password\":\"" + cipher("x") + "\"}"))
                .andExpect(jsonPath("$.resultCode").value("0")).andExpect(cookie().doesNotExist("debugToken"));
    }

    @Test
    void checkCodeAskedAfterThreeFailuresInANewSession() throws Exception {
        UserVO u = user("tries");
        // The error count lives on the user record, so three stored failures make even a fresh
        // session with the right password get resultCode 0 and a check-code image.
        AuthTimeServiceManager.userRuntimeService().updateUserPwdErrorTimes(u.getLoginno(), 3);
        login(new MockHttpSession(), "default", u.getLoginno(), "pw", "")
                .andExpect(jsonPath("$.resultCode").value("0"))
                .andExpect(jsonPath("$.checkcodeImg").value(startsWith("data:image/jpg;base64,")));
    }

    @Test
    void agentUsers() throws Exception {
        UserVO agent = user("agent");
        UserVO boss = user("boss");
        // Making agent the proxy of boss sends the agent's login to the agent page instead of the
        // dispatcher.
        boss.setProxyUser(agent);
        AuthTimeServiceManager.userRuntimeService().doUpdate(boss);
        Cookie token = login(new MockHttpSession(), "default", agent.getLoginno(), "pw", "")
                .andExpect(jsonPath("$.returnUrl").value("../login/agent.html?id=" + agent.getId()))
                .andReturn().getResponse().getCookie("accessToken");
        mvc.perform(get("/api/runtime/login/getProxyUsers/" + agent.getId()))
                .andExpect(jsonPath("$.proxyUsers[0].id").value(boss.getId()));
        // loginProxy must carry the agent's accessToken; it then signs in as boss and sets a new
        // accessToken.
        mvc.perform(get("/api/runtime/login/loginProxy/" + boss.getId()).cookie(token))
                .andExpect(jsonPath("$.resultCode").value("1")).andExpect(cookie().exists("accessToken"));
    }

    @Test
    void proxyLoginOnlyForTheUsersOfTheSignedInAgent() throws Exception {
        UserVO other = user("other");
        Cookie token = login(new MockHttpSession(), "default", user("notagent").getLoginno(), "pw", "")
                .andReturn().getResponse().getCookie("accessToken");
        // A token from a user who is nobody's agent cannot proxy, and no accessToken is set.
        mvc.perform(get("/api/runtime/login/loginProxy/" + other.getId()).cookie(token))
                .andExpect(jsonPath("$.resultCode").value("0")).andExpect(cookie().doesNotExist("accessToken"));
    }

    @Test
    void logoutAndSms() throws Exception {
        UserVO u = user("out");
        Cookie token = login(new MockHttpSession(), "default", u.getLoginno(), "pw", "").andReturn()
                .getResponse().getCookie("accessToken");
        // Port 0 picks a free port, and the gateway URL reaches the program through
        // sms.gateway.url, which is cleared in finally.
        HttpServer sms = SmsGatewayServer.start(0);
        System.setProperty("sms.gateway.url", "http://localhost:" + sms.getAddress().getPort() + "/sms/send");
        try {
            // The telephone is set by SQL so that the number, 138 followed by the user id, can be
            // matched in the stub's MESSAGES.
            ConnectionManager.update("UPDATE T_USER SET TELEPHONE=? WHERE ID=?", "138" + u.getId(), u.getId());
            mvc.perform(post("/api/runtime/login/smsSend").param("userId", u.getId()).param("content", "code 1234"))
                    .andExpect(jsonPath("$.status").value(true));
            assertTrue(SmsGatewayServer.MESSAGES.stream().anyMatch(m -> ("138" + u.getId()).equals(m.get("mobile"))
                    && "code 1234".equals(m.get("content"))));
            // An unknown userId gives status false.
            mvc.perform(post("/api/runtime/login/smsSend").param("userId", "none").param("content", "x"))
                    .andExpect(jsonPath("$.status").value(false));
        } finally {
            System.clearProperty("sms.gateway.url");
            sms.stop(0);
        }
        // Logout answers the sign-on URL and expires accessToken with max-age 0.
        mvc.perform(post("/api/runtime/logout").cookie(token))
                .andExpect(jsonPath("$.data").value("/static/signon/index.html?yes=1"))
                .andExpect(cookie().maxAge("accessToken", 0));
    }

    @Test
    void dingTalkLogin() throws Exception {
        HttpServer dd = DingTalkServer.start(0);
        // setProperty returns the previous value, which finally restores, or the property is
        // cleared when there was none.
        String old = System.setProperty("dingding.api.url", "http://localhost:" + dd.getAddress().getPort());
        try {
            UserVO u = user("dd");
            u.setDdUserId("dd-" + u.getId());
            AuthTimeServiceManager.userRuntimeService().doUpdate(u);
            // The code sent equals the stored ddUserId. The stub's answer is expected to lead to
            // this user, the mobile start page and an accessToken.
            mvc.perform(get("/api/runtime/dingding/authlogin?code=dd-" + u.getId() + "&domainId=" + domainId()))
                    .andExpect(jsonPath("$.returnUrl").value("mobile/index.html")).andExpect(cookie().exists("accessToken"));
        } finally {
            dd.stop(0);
            if (old == null) System.clearProperty("dingding.api.url"); else System.setProperty("dingding.api.url", old);
        }
    }
}
