/*
 * Tests the user endpoints as a freshly created user who signs in through the ciphertext login
 * before each test. It covers profile, skin and unlock, seals protected by a password, common
 * opinions, and user lists by department and domain. login creates the user and keeps the returned
 * accessToken cookie; as sends every request with that cookie, the same session and a JSON content
 * type.
 */
package cn.elnorix.runtime.user;

import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.util.sequence.Sequence;

import com.jayway.jsonpath.JsonPath;

import java.util.Base64;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class UserControllerTest {

    static final String U = "/api/runtime/users";

    @Autowired
    MockMvc mvc;

    UserVO user = new UserVO();
    MockHttpSession session = new MockHttpSession();
    Cookie token;

    @BeforeEach
    void login() throws Exception {
        user.setLoginno("users" + Sequence.getSequence().substring(0, 8));
        user.setLoginpwd("pw");
        user.setDomainid(AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId());
        // The department id is built from the unique login name, so that department holds only
        // this user, as usersOfDepartmentAndDomain expects.
        user.setDepartmentid("dep" + user.getLoginno());
        AuthTimeServiceManager.userRuntimeService().doCreate(user);
        // The password goes out Base64 encoded with its first two characters moved to the end: pw
        // encodes to cHc=, which is sent as c=cH.
        String b = Base64.getEncoder().encodeToString("pw".getBytes());
        token = mvc.perform(post("/api/runtime/login/loginWithCiphertext2").session(session)
                .contentType(MediaType.APPLICATION_JSON).content("{\"domainName\":\"default\",\"username\":\""
                        + user.getLoginno() + "\",\"password\":\"" + b.substring(2) + b.substring(0, 2) + "\"}"))
                .andReturn().getResponse().getCookie("accessToken");
    }

    /**
     * Passing an empty json string sends an empty body, still with the JSON content type.
     */
    ResultActions as(MockHttpServletRequestBuilder request, String json) throws Exception {
        return mvc.perform(request.session(session).cookie(token).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void profileSkinAndUnlock() throws Exception {
        as(post(U + "/skin"), "{\"skin\":\"blue\"}").andExpect(jsonPath("$.errcode").value(0));
        as(get(U + "/myprofile"), "").andExpect(jsonPath("$.data.userSkin").value("blue"));
        as(get(U + "/profile").param("id", user.getId()), "").andExpect(jsonPath("$.data.loginno").value(user.getLoginno()));
        // The unknown user id nobody yields the user-not-found message instead of an avatar.
        as(get(U + "/nobody/avatar"), "").andExpect(jsonPath("$.errmsg").value("用户不存在！"));
        // The body is the plain password, not JSON: pw, the password set in login, unlocks and bad
        // does not.
        as(put(U + "/unlock"), "pw").andExpect(jsonPath("$.data").value(true));
        as(put(U + "/unlock"), "bad").andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void signsWithPassword() throws Exception {
        as(post(U + "/signs"), "{\"id\":\"s1\",\"name\":\"one\",\"password\":\"123\"}");
        as(post(U + "/signs"), "{\"id\":\"s2\",\"name\":\"two\",\"password\":\"456\"}");
        as(get(U + "/signs"), "").andExpect(jsonPath("$.data[*].id", contains("s1", "s2")));
        // s1 was saved with 123, so 456 is refused with the wrong-seal-password message.
        as(get(U + "/signs/s1").param("password", "456"), "").andExpect(jsonPath("$.errmsg").value("操作失败，印章密码错误！"));
        as(get(U + "/signs/s1").param("password", "123"), "").andExpect(jsonPath("$.data.name").value("one"));
        // Seals are removed one by path, then by a JSON array of ids, which leaves the list empty.
        as(delete(U + "/signs/s1"), "");
        as(delete(U + "/signs"), "[\"s2\"]");
        as(get(U + "/signs"), "").andExpect(jsonPath("$.data", hasSize(0)));
    }

    @Test
    void commonOpinions() throws Exception {
        String ops = U + "/" + user.getId() + "/commonOpinions";
        // A new user starts with three default opinions, so the added one is the fourth, at index
        // 3, and removing it leaves three.
        as(get(ops), "").andExpect(jsonPath("$.data[*].content", contains("同意", "批准", "OK")));
        String id = JsonPath.read(as(post(ops).param("opinion", "fine"), "")
                .andReturn().getResponse().getContentAsString(), "$.data.id");
        as(put(ops + "/" + id).param("opinion", "good"), "");
        as(get(ops), "").andExpect(jsonPath("$.data[3].content").value("good"));
        as(delete(ops + "/" + id), "");
        as(get(ops), "").andExpect(jsonPath("$.data", hasSize(3)));
    }

    @Test
    void usersOfDepartmentAndDomain() throws Exception {
        // Both lists come back as a bare JSON array, not inside a data field.
        as(get(U + "/department/" + user.getDepartmentid() + "/users"), "")
                .andExpect(jsonPath("$[*].loginno", contains(user.getLoginno())));
        as(get(U + "/domain/" + user.getDomainid() + "/users"), "").andExpect(jsonPath("$[*].id", hasItem(user.getId())));
    }
}
