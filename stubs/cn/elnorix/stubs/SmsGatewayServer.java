// Stand-in for the SMS gateway that GatewaySender (cn.elnorix.support.sms) posts to:
// POST /sms/send with mobile and content; prints each message and keeps it (GET /sms/list shows them).
package cn.elnorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGatewayServer {

    public static final List<Map<String, String>> MESSAGES = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sms/send", ex -> {
            Map<String, String> p = KmsConverterServer.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            MESSAGES.add(p);
            System.out.println("sms to " + p.get("mobile") + ": " + p.get("content"));
            reply(ex, "0");
        });
        server.createContext("/sms/list", ex -> reply(ex, MESSAGES.toString()));
        server.start();
        return server;
    }

    static void reply(HttpExchange ex, String s) throws java.io.IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        System.out.println("SMS gateway stand-in listening on localhost:" + (args.length > 0 ? args[0] : "8096"));
    }
}
