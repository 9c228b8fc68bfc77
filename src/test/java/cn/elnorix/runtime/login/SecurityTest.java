/*
 * Exercises the request security filter through MockMvc against the whole application: which
 * requests are refused with 401, when an expiring token cookie is reissued, and how REST paths
 * take a token from the query string. Tokens come from Security.getToken or from token(), which
 * signs its own with the shared secret so the expiry can be set freely. The access token service
 * supplies tokens tied to an application.
 */
package cn.elnorix.runtime.login;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.util.Security;
import cn.elnorix.runtime.rest.security.service.AccessTokenService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SecurityTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    AccessTokenService jwtAccessTokenService;

    /**
     * Signs an HS256 token for userId with Security.secret(); a negative lifeMillis, such as
     * -1000, gives a token that expired one second ago.
     */
    static String token(String userId, long lifeMillis) {
        return Jwts.builder().setSubject(userId).setExpiration(new Date(System.currentTimeMillis() + lifeMillis))
                .signWith(SignatureAlgorithm.HS256, Security.secret().getBytes()).compact();
    }

    @Test
    void protectedPathNeedsToken() throws Exception {
        UserVO u = LoginControllerTest.user("sec");
        mvc.perform(post("/api/runtime/logout")).andExpect(status().isUnauthorized());
        // Appending one character breaks the signature of an otherwise valid token.
        mvc.perform(post("/api/runtime/logout").cookie(new Cookie("accessToken", Security.getToken(u.getId()) + "x")))
                .andExpect(status().isUnauthorized());
        mvc.perform(post("/api/runtime/logout").cookie(new Cookie("accessToken", token(u.getId(), -1000))))
                .andExpect(status().isUnauthorized());
        mvc.perform(post("/api/runtime/logout").cookie(new Cookie("accessToken", Security.getToken(u.getId()))))
                .andExpect(jsonPath("$.resultCode").value("ok"));
    }

    @Test
    void tokenExpiringWithinTheHourIsRenewed() throws Exception {
        UserVO u = LoginControllerTest.user("renew");
        String path = "/api/runtime-ex/none";
        // Only the returned cookie is checked, not the status. A token with 30 or 10 minutes left
        // is expected to come back renewed, and one with 90 minutes left is not. A debugToken
        // cookie is renewed as well.
        mvc.perform(post(path).cookie(new Cookie("debugToken", token(u.getId(), 30 * 60 * 1000))))
                .andExpect(cookie().exists("debugToken"));
        mvc.perform(post(path).cookie(new Cookie("accessToken", token(u.getId(), 90 * 60 * 1000))))
                .andExpect(cookie().doesNotExist("accessToken"));
        mvc.perform(post(path).cookie(new Cookie("accessToken", token(u.getId(), 10 * 60 * 1000))))
                .andExpect(cookie().exists("accessToken"));
    }

    @Test
    void restPathTakesAccessTokenParameter() throws Exception {
        String good = jwtAccessTokenService.generateAccessToken("u1", "example_app");
        // A 404 means the token passed and only the route is missing. The same user's token for
        // the application other is refused with 401.
        mvc.perform(get("/rest/bpm/none?accessToken=" + good)).andExpect(status().isNotFound());
        mvc.perform(get("/rest/bpm/none?accessToken=" + jwtAccessTokenService.generateAccessToken("u1", "other")))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void refusedRequestGetsAnAuthError() throws Exception {
        mvc.perform(get("/api/runtime/users/myprofile"))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.errcode").value(401));
    }

    @Test
    void wordOfAnOpenRouteInsideAPathOpensNothing() throws Exception {
        // The path contains the word accessTokens, yet it must not be treated as an open route.
        mvc.perform(get("/api/runtime/users/department/accessTokens/users")).andExpect(status().isUnauthorized());
    }
}
