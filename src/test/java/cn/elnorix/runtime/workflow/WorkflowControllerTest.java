/*
 * Runs a leave-request flow end to end over HTTP, with each call made as the acting user and a
 * fresh token per request. A stub message server is started once on a free port, and its URL is
 * placed in a system property so reminders can be checked from the messages it receives. Every
 * test first calls workspace, which syncs the forms, creates the starter, approver and role users
 * with the workspace's unique suffix, and writes the flow definition. The helpers then build
 * document bodies, submit node moves and read instance states. The tests cover the fixed flow, a
 * free flow started after the fixed one ends, and batch approval.
 */
package cn.elnorix.runtime.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.util.Security;
import cn.elnorix.runtime.dynaform.DocsWorkspace;
import cn.elnorix.stubs.LanxinServer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 流程 开始 → A → B → 结束 在一个表单的文档上, 经 HTTP 由各处理人操作 */
@SpringBootTest
@AutoConfigureMockMvc
class WorkflowControllerTest {

    @Autowired
    MockMvc mvc;

    /**
     * Shared by all tests of the class; it is started before the first test and stopped after the
     * last.
     */
    static HttpServer lanxin;

    DocsWorkspace ws;
    UserVO starter, a, a2, a3, b, b2;
    String flowId, base;

    @BeforeAll
    static void startLanxin() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the send URL.
        lanxin = LanxinServer.start(0);
        System.setProperty("lanxin.url", "http://localhost:" + lanxin.getAddress().getPort() + "/message/send");
    }

    @AfterAll
    static void stopLanxin() {
        lanxin.stop(0);
    }

    UserVO user(String name, String departmentId) throws Exception {
        UserVO u = new UserVO();
        u.setLoginno(name + ws.uid);
        u.setName(name + ws.uid);
        u.setDepartmentid(departmentId);
        // The name length becomes the sort number, so a2 and a3x get 2 and 3.
        u.setOrderByNo(name.length());
        u.setDomainid(AuthTimeServiceManager.domainRuntimeService().getDomainByName("default").getId());
        AuthTimeServiceManager.userRuntimeService().doCreate(u);
        return u;
    }

    /** A 节点: 用户 a 与部门 dept 的 a2, a3; B 节点: 角色 role 的 b, b2 */
    void workspace() throws Exception {
        ws = new DocsWorkspace();
        ws.syncForms(mvc);
        starter = user("s", null);
        a = user("a", null);
        a2 = user("a2", "dept" + ws.uid);
        a3 = user("a3x", "dept" + ws.uid);
        b = user("b", null);
        b2 = user("b2", null);
        for (UserVO u : new UserVO[]{b, b2}) {
            // Role membership is written straight into the user-role table, since node b of the
            // flow selects its approvers by this role id.
            ConnectionManager.update("INSERT INTO T_USER_ROLE_SET(USERID,ROLEID) VALUES(?,?)", u.getId(), "role" + ws.uid);
        }
        flowId = "flow" + ws.uid;
        // Besides the approvers described above, node b circulates to the starter. The paths allow
        // only start to a, a to b and b to end.
        ws.write("billdefi", String.format("{\"id\":\"%s\",applicationid:'%s',name:'Leave',subject:'Leave request',nodes:["
                + "{id:'start',name:'Start',type:'start'},"
                + "{id:'a',name:'Check',approvers:{userIds:['%s'],departmentIds:['dept%s']}},"
                + "{id:'b',name:'Sign',approvers:{roleIds:['role%s']},circulators:{userIds:['%s']}},"
                + "{id:'end',name:'End',type:'end'}],"
                + "paths:[{from:'start',to:'a'},{from:'a',to:'b'},{from:'b',to:'end'}]}",
                flowId, ws.appId, a.getId(), ws.uid, ws.uid, starter.getId()));
        base = "/api/runtime/" + ws.appId;
    }

    /**
     * A new token for u is made on each call, so one helper serves every actor. With a null body
     * no content type is set.
     */
    JSONObject call(UserVO u, MockHttpServletRequestBuilder req, String body) throws Exception {
        req.cookie(new Cookie("accessToken", Security.getToken(u.getId())));
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        return JSON.parseObject(mvc.perform(req).andReturn().getResponse().getContentAsString());
    }

    /**
     * extra is placed before the document and must end with a comma when it is not empty: extra
     * "flowId":"f", gives {"flowId":"f","document":{…}}.
     */
    String doc(String docId, String extra) {
        return "{" + extra + "\"document\":{\"id\":\"" + docId + "\",\"formId\":\"" + ws.formId + "\",\"items\":{\"title\":\"T\"}}}";
    }

    /**
     * action is the last path segment, such as submit, back or jump. from names the current node
     * and to names the single next node.
     */
    JSONObject submit(UserVO u, String docId, String action, String from, String to, String attitude) throws Exception {
        return call(u, put(base + "/documents/" + docId + "/workflows/" + action), doc(docId,
                "\"currentNodeId\":\"" + from + "\",\"nextNodeIds\":[\"" + to + "\"],\"attitude\":\"" + attitude + "\","));
    }

    JSONObject state(UserVO u, String instanceId) throws Exception {
        return call(u, get(base + "/workflows/" + instanceId + "/states"), null).getJSONObject("data");
    }

    String initiate(String docId) throws Exception {
        JSONObject r = call(starter, post(base + "/documents/" + docId + "/workflows/initiate"),
                doc(docId, "\"flowId\":\"" + flowId + "\",\"nextId\":\"a\","));
        // data holds the instance as a JSON string, so it is parsed a second time to read the id.
        return JSON.parseObject(r.getString("data")).getString("id");
    }

    @Test
    void fixedFlowRunsForwardBackJumpRetractSuspendRemindAndTerminate() throws Exception {
        workspace();
        String d1 = "d1" + ws.uid;
        JSONArray flows = call(starter, post(base + "/documents/" + d1 + "/panels/initiate"), doc(d1, "")).getJSONArray("data");
        // Other flows may be offered for the form, so ours is picked by flowId.
        JSONObject flow = (JSONObject) flows.stream().filter(f -> flowId.equals(((JSONObject) f).get("flowId"))).findFirst().get();
        assertEquals("a", flow.getJSONArray("nextNodes").getJSONObject(0).getString("id"));
        // There are three approvers: user a plus a2 and a3x from the department.
        assertEquals(3, flow.getJSONArray("nextNodes").getJSONObject(0).getJSONArray("approvers").size());
        String inst = initiate(d1);
        assertEquals("a", state(a, inst).getJSONArray("nodes").getJSONObject(0).getString("nodeid"));

        JSONObject panel = call(a, post(base + "/documents/" + d1 + "/panels/submission"), doc(d1, "")).getJSONObject("data");
        assertEquals("b", panel.getJSONArray("nextNodes").getJSONObject(0).getString("id"));
        assertEquals(0, submit(a, d1, "submit", "a", "b", "ok A").getIntValue("errcode"));
        // Replaces the form's activities with an after-action script that echoes the _flowType
        // parameter; the test expects it to read submit.
        ws.activities = "{\"id\":\"after\",\"name\":\"After\",\"type\":11,\"afterActionScript\":\"'flow:' + $PARAMS.getParameterAsString('_flowType')\"}";
        ws.saveForm();
        assertEquals("flow:submit", call(b, put(base + "/activities/after/execute"), doc(d1, ""))
                .getJSONObject("data").getJSONObject("result").getJSONObject("data").getJSONObject("content").getString("content"));
        // The document has left node a, so a second submit from a is refused with 4001.
        assertEquals(4001, submit(a, d1, "submit", "a", "b", "again").getIntValue("errcode"));
        JSONObject nodeB = state(b, inst).getJSONArray("nodes").getJSONObject(0);
        assertEquals(2, nodeB.getJSONArray("actors").size());
        assertEquals(starter.getId(), nodeB.getJSONArray("circulators").getString(0));

        JSONObject back = call(b, post(base + "/documents/" + d1 + "/panels/back"), doc(d1, "")).getJSONObject("data");
        assertEquals("[\"a\"]", JSON.toJSONString(back.getJSONArray("nodes").stream().map(n -> ((JSONObject) n).get("id")).toArray()));
        // Only a is offered as a back target, so going back to end is refused with 400.
        assertEquals(400, submit(b, d1, "back", "b", "end", "no").getIntValue("errcode"));
        submit(b, d1, "back", "b", "a", "redo");
        assertEquals(a.getId(), state(a, inst).getJSONArray("nodes").getJSONObject(0).getJSONArray("actors").getJSONObject(0).getString("actorid"));
        submit(a, d1, "submit", "a", "b", "ok again");
        assertEquals(2, call(b, post(base + "/documents/" + d1 + "/panels/jump"), doc(d1, "")).getJSONObject("data").getJSONArray("nodes").size());
        submit(b, d1, "jump", "b", "start", "to start");
        assertEquals("start", state(b, inst).getJSONArray("nodes").getJSONObject(0).getString("nodeid"));
        // Only b may retract here. The same call made as a is expected to fail with 400, and after
        // b's retract node b is current again.
        assertEquals(400, call(a, put(base + "/documents/" + d1 + "/workflows/retracement"), null).getIntValue("errcode"));
        call(b, put(base + "/documents/" + d1 + "/workflows/retracement"), null);
        // The node's runtime id is kept for the reminder below.
        String nodeRTId = state(b, inst).getJSONArray("nodes").getJSONObject(0).getString("id");
        assertEquals("b", state(b, inst).getJSONArray("nodes").getJSONObject(0).getString("nodeid"));

        call(starter, put(base + "/documents/" + d1 + "/workflows/suspend"), null);
        // Instance states expected in these tests are 1 running after recovery, 2 suspended, 3
        // after a free flow completes, and 4 terminated.
        assertEquals(2, state(b, inst).getIntValue("state"));
        // Only the starter's suspend is expected to succeed; b gets 400.
        assertEquals(400, call(b, put(base + "/documents/" + d1 + "/workflows/suspend"), null).getIntValue("errcode"));
        call(starter, put(base + "/documents/" + d1 + "/workflows/recovery"), null);
        assertEquals(1, state(b, inst).getIntValue("state"));

        call(starter, put(base + "/documents/" + d1 + "/workflows/remind"), "{\"attitude\":\"hurry\",\"nodertIds\":[\"" + nodeRTId + "\"]}");
        // The reminder reaches the stub server asynchronously, so the messages are polled up to 50
        // times, 100 ms apart.
        for (int i = 0; i < 50 && LanxinServer.MESSAGES.stream().noneMatch(m -> b.getLoginno().equals(m.get("receiver"))); i++) {
            Thread.sleep(100);
        }
        assertTrue(LanxinServer.MESSAGES.stream().anyMatch(m -> b.getLoginno().equals(m.get("receiver")) && "hurry".equals(m.get("content"))));
        JSONArray reminds = call(starter, get(base + "/documents/" + d1 + "/workflows/remind-historys"), null).getJSONArray("data");
        assertEquals("Sign", reminds.getJSONObject(0).getString("nodeNames"));

        JSONObject chart = call(b, get(base + "/documents/" + d1 + "/workflows/" + inst + "/flowchart"), null).getJSONObject("data");
        assertEquals("[b]", chart.getJSONArray("nodes").stream().filter(n -> ((JSONObject) n).getBooleanValue("current"))
                .map(n -> ((JSONObject) n).getString("id")).toList().toString());
        String hisUrl = base + "/documents/" + d1 + "/workflows/flowhistorys?content=";
        JSONArray his = call(b, get(hisUrl), null).getJSONArray("data");
        // The jump to start is recorded as a back. The refused submit, back, retract and suspend
        // add no entries, and neither does the reminder.
        assertEquals("initiate,submit,back,submit,back,retract,suspend,recover", String.join(",",
                his.stream().map(h -> ((JSONObject) h).getString("flowOperation")).toList()));
        // Only the back step was sent with the attitude redo; the filter REDO is expected to find
        // one entry.
        assertEquals(1, call(b, get(hisUrl + "REDO"), null).getJSONArray("data").size());

        // Three candidates for node a with pageSize 2 give pageCount 2, and page 2 holds the one
        // left over.
        JSONObject picker = call(a, get(base + "/documents/" + d1 + "/workflows/" + flowId + "/selectApprovers?nodeId=a&type=0&pageSize=2&pageNum=2"), null).getJSONObject("data");
        assertEquals(3, picker.getIntValue("rowCount"));
        assertEquals(2, picker.getIntValue("pageCount"));
        assertEquals(1, picker.getJSONArray("datas").size());
        // Type 3 with a role id as selectId lists that role's two members.
        picker = call(a, get(base + "/documents/" + d1 + "/workflows/" + flowId + "/selectApprovers?nodeId=b&type=3&selectId=role" + ws.uid), null).getJSONObject("data");
        assertEquals(2, picker.getIntValue("rowCount"));
        assertTrue(call(a, get(base + "/workflows/defi?type=&pageSize=100"), null).toJSONString().contains(flowId));

        // 第二个文档: 换审批人, 加签, 然后终止
        String d2 = "d2" + ws.uid;
        String inst2 = initiate(d2);
        call(starter, put(base + "/documents/" + d2 + "/workflows/approvers"), "{\"auditorList\":[\"" + a2.getId() + "\"]}");
        // After the approvers are replaced by a2, a is no longer on the node and cannot add a
        // signer.
        assertEquals(400, call(a, put(base + "/documents/" + d2 + "/workflows/approver/addition"), "[\"" + a3.getId() + "\"]").getIntValue("errcode"));
        call(a2, put(base + "/documents/" + d2 + "/workflows/approver/addition"), "[\"" + a3.getId() + "\"]");
        JSONArray actors = state(a, inst2).getJSONArray("nodes").getJSONObject(0).getJSONArray("actors");
        assertEquals(a2.getId() + "," + a3.getId(), actors.getJSONObject(0).getString("actorid") + "," + actors.getJSONObject(1).getString("actorid"));
        call(a2, put(base + "/documents/" + d2 + "/workflows/termination"), null);
        // Termination leaves no current nodes.
        assertEquals(4, state(a, inst2).getIntValue("state"));
        assertEquals(0, state(a, inst2).getJSONArray("nodes").size());
    }

    @Test
    void submitPassesTheAttachedFilesWithoutAnAttitude() throws Exception {
        workspace();
        String d = "att" + ws.uid;
        initiate(d);
        // Swaps the amount check in the form's fields for one that requires the fileList
        // parameter. Submitting with a fileList and no attitude must still pass.
        ws.fields = ws.fields.replace("a != null && a < 0 ? 'Amount must not be negative'", "$PARAMS.getParameter('fileList') == null ? 'Attach a file'");
        ws.saveForm();
        JSONObject r = call(a, put(base + "/documents/" + d + "/workflows/submit"),
                doc(d, "\"currentNodeId\":\"a\",\"nextNodeIds\":[\"b\"],\"fileList\":[{\"name\":\"leave.pdf\"}],"));
        // The whole response is the failure message, so a refusal shows its error.
        assertEquals(0, r.getIntValue("errcode"), r.toJSONString());
    }

    @Test
    void historyWithoutTheFilterListsEveryStep() throws Exception {
        workspace();
        String d = "h" + ws.uid;
        initiate(d);
        // Without a content parameter, the history lists the initiate step alone.
        assertEquals(1, call(a, get(base + "/documents/" + d + "/workflows/flowhistorys"), null).getJSONArray("data").size());
    }

    @Test
    void freeFlowStartsAfterTheFixedOneEndsAndIsPassedBackedAndCompleted() throws Exception {
        workspace();
        String d = "f" + ws.uid, path = base + "/documents/" + d + "/freeflows/";
        String start = "{\"nextUserId\":\"" + a.getId() + "\",\"document\":{\"items\":{}}}";
        initiate(d);
        // A free flow cannot start while the fixed flow is running; it starts once that flow is
        // terminated.
        assertEquals(400, call(starter, post(path + "initiate"), start).getIntValue("errcode"));
        call(starter, put(base + "/documents/" + d + "/workflows/termination"), null);
        String inst = JSON.parseObject(call(starter, post(path + "initiate"), start).getString("data")).getString("id");
        // The free flow starts at a, so b's submit is refused. a then passes to b, and b sends it
        // back to a.
        assertEquals(400, call(b, put(path + "submit"), doc(d, "\"nextUserId\":\"" + b.getId() + "\",")).getIntValue("errcode"));
        call(a, put(path + "submit"), doc(d, "\"nextUserId\":\"" + b.getId() + "\","));
        call(b, put(path + "back"), doc(d, ""));
        JSONObject node = state(a, inst).getJSONArray("nodes").getJSONObject(0);
        assertEquals(a.getId(), node.getJSONArray("actors").getJSONObject(0).getString("actorid"));
        // The free flow's history of actors holds a and b.
        assertEquals(2, call(a, get(base + "/workflows/" + inst + "/hisActorsFreeFlow"), null).getJSONArray("data").size());
        call(a, put(path + "complete"), doc(d, "\"attitude\":\"done\","));
        assertEquals(3, state(a, inst).getIntValue("state"));
    }

    @Test
    void saveStartAndBatchApproveMoveTwoDocuments() throws Exception {
        workspace();
        String[] docs = {"s1" + ws.uid, "s2" + ws.uid};
        for (String d : docs) {
            // Each document is saved and started in the flow named by _flowid.
            call(starter, post(base + "/documents/activities/saveStartWorkFlow?_flowid=" + flowId), doc(d, ""));
        }
        JSONObject r = call(a, post(base + "/forms/activities/batchApprove"),
                "{\"docIds\":[\"" + docs[0] + "\",\"" + docs[1] + "\"],\"attitude\":\"batch\"}");
        assertEquals(2, r.getJSONObject("data").getIntValue("approved"));
        // Batch progress is read from a path outside the application base.
        JSONObject progress = call(a, get("/api/runtime/batchApprove/readProcess"), null).getJSONObject("data");
        assertEquals(2, progress.getIntValue("handledCount"));
        for (String d : docs) {
            JSONArray his = call(a, get(base + "/documents/" + d + "/workflows/flowhistorys?content="), null).getJSONArray("data");
            // The second history entry of each document moved it to node b.
            assertEquals("b", his.getJSONObject(1).getString("targetNodeId"));
        }
    }
}
