/*
 * Boots the whole Spring Boot application and checks that a GET of the site root answers 302,
 * redirecting to signon/dispatcher.html with skin H5.
 */
package cn.elnorix;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Loads the full context; AutoConfigureMockMvc supplies a MockMvc that sends requests without
 * starting a real server.
 */
@SpringBootTest
@AutoConfigureMockMvc
class MyappsApplicationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void startsAndRedirectsHomeToSignOn() throws Exception {
        mvc.perform(get("/"))
                .andExpect(status().isFound())
                .andExpect(redirectedUrl("signon/dispatcher.html?skin=H5"));
    }
}
