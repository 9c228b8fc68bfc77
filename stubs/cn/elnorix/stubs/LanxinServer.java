// Stand-in for Lanxin's message service that LanxinService (cn.elnorix.support.lanxin.service) posts to:
// POST /message/send with a JSON message (receiver, title, content, ...); prints and keeps each one
// (GET /message/list shows them).
package cn.elnorix.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanxinServer {

    public static final List<JSONObject> MESSAGES = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/message/send", ex -> {
            JSONObject msg = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            MESSAGES.add(msg);
            System.out.println("lanxin to " + msg.get("receiver") + ": " + msg.get("title") + " - " + msg.get("content"));
            SmsGatewayServer.reply(ex, "{\"errcode\":0,\"errmsg\":\"ok\"}");
        });
        server.createContext("/message/list", ex -> SmsGatewayServer.reply(ex, JSON.toJSONString(MESSAGES)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "8097";
        start(Integer.parseInt(port));
        System.out.println("Lanxin stand-in listening on localhost:" + port);
    }
}
