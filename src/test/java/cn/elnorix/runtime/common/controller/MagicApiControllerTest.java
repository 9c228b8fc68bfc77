/*
 * Registers magic APIs at design time and calls them through MockMvc under /magic-api. Each test
 * instance draws its own base prefix, so URLs saved by one test cannot clash with those of
 * another. api() stores a config whose script result is rendered by its response type (json, xml,
 * binary or text). The tests cover the rendering of each type, path variables read through
 * $PARAMS, hiding the script trace from a caller who is not logged in, and the error JSON for an
 * unknown path or a throwing script.
 */
package cn.elnorix.runtime.common.controller;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import cn.elnorix.common.model.api.ApiConfig;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.util.sequence.Sequence;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class MagicApiControllerTest {

    @Autowired
    MockMvc mvc;

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh
     * eight-character prefix from the sequence.
     */
    final String base = "/m" + Sequence.getSequence().substring(0, 8);

    /**
     * Each call saves a new ApiConfig with a fresh id under base + url in application magic-app,
     * and uses the url as its name.
     */
    void api(String url, String type, String script) {
        ApiConfig api = new ApiConfig();
        api.setId(Sequence.getSequence());
        api.setName(url);
        api.setApplicationid("magic-app");
        api.setRequestUrl(base + url);
        api.setResponseType(type);
        api.setResponseScript(script);
        DesignTimeServiceManager.apiDesignTimeService().save(api);
    }

    @Test
    void answersJsonXmlFileAndText() throws Exception {
        File file = File.createTempFile("magic", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        api("/obj", "json", "({name: 'a' + 1, n: 2})");
        api("/list", "json", "[{id: 'x'}, {id: 'y'}]");
        api("/xml", "xml", "({name: 'x', n: 3})");
        // {name} is a path variable that the script reads through $PARAMS, so GET .../computed/ann
        // gives greeting "hello ann", and 'a' + 'b' gives "ab" in the list.
        api("/computed/{name}", "json", "({greeting: 'hello ' + $PARAMS.getParameterAsString('name'), list: ['a' + 'b', 2]})");
        // Backslashes become forward slashes so that a Windows path puts no escape sequences into
        // the script's string literal.
        api("/file", "binary", "new java.io.File('" + file.getAbsolutePath().replace("\\", "/") + "')");
        api("/items/{id}", "text", "'item ' + $PARAMS.getParameterAsString('id')");

        mvc.perform(get("/magic-api" + base + "/obj")).andExpect(jsonPath("$.name").value("a1"))
                .andExpect(jsonPath("$.n").value(2));
        mvc.perform(get("/magic-api" + base + "/list")).andExpect(jsonPath("$[1].id").value("y"));
        mvc.perform(get("/magic-api" + base + "/xml")).andExpect(content().contentType("application/xml;charset=utf-8"))
                .andExpect(content().string(containsString("<n>3</n>")));
        // The strict flag makes the comparison fail on any extra field or on a different array
        // order.
        mvc.perform(get("/magic-api" + base + "/computed/ann")).andExpect(content().json("{\"greeting\":\"hello ann\",\"list\":[\"ab\",2]}", true));
        mvc.perform(get("/magic-api" + base + "/file")).andExpect(content().string("file body"))
                .andExpect(header().string("Content-Disposition", containsString(file.getName())));
        mvc.perform(get("/magic-api" + base + "/items/42")).andExpect(content().string("item 42"));
    }

    @Test
    void trackShowsNoScriptToAnAnonymousCaller() throws Exception {
        api("/tracked", "json", "({n: 1})");
        // track=1 is sent without a login, so the body must still carry n but no st field.
        mvc.perform(get("/magic-api" + base + "/tracked").param("track", "1"))
                .andExpect(jsonPath("$.n").value(1)).andExpect(jsonPath("$.st").doesNotExist());
    }

    @Test
    void unknownPathAndFailingScriptAnswerTheErrorJson() throws Exception {
        api("/bad", "json", "throw new Error('boom')");
        // Both failures answer 400 with error JSON; a script that throws is reported as errcode
        // 500 with its message in errmsg.
        mvc.perform(get("/magic-api" + base + "/none")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errmsg").value(containsString("Api Not Found")));
        mvc.perform(get("/magic-api" + base + "/bad")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errcode").value(500)).andExpect(jsonPath("$.errmsg").value(containsString("boom")));
    }
}
