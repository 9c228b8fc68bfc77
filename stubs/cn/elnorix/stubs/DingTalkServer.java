// Stand-in for DingTalk's open API that DdApiService (cn.elnorix.support.dingding.service) calls for
// free sign-in: GET /gettoken?appkey=&appsecret= gives an access_token; GET /user/getuserinfo?access_token=&code=
// gives the DingTalk user id. Here the free-sign-in code is the DingTalk user id of the person who signed in.
package cn.elnorix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DingTalkServer {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/gettoken", ex -> {
            Map<String, String> p = KmsConverterServer.params(ex.getRequestURI().getRawQuery() + "");
            // Only appkey is checked; appsecret is ignored, whereas the real gettoken call rejects
            // a wrong appsecret.
            if (p.get("appkey") == null || p.get("appkey").isEmpty()) {
                SmsGatewayServer.reply(ex, "{\"errcode\":40089,\"errmsg\":\"invalid appkey\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.add(token);
            SmsGatewayServer.reply(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"" + token + "\",\"expires_in\":7200}");
        });
        server.createContext("/user/getuserinfo", ex -> {
            Map<String, String> p = KmsConverterServer.params(ex.getRequestURI().getRawQuery() + "");
            String code = p.get("code");
            // Tokens issued here never expire, despite the expires_in of 7200 seconds.
            if (!TOKENS.contains(p.get("access_token"))) {
                SmsGatewayServer.reply(ex, "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}");
            } else if (code == null || code.isEmpty()) {
                SmsGatewayServer.reply(ex, "{\"errcode\":40078,\"errmsg\":\"invalid code\"}");
            } else {
                // Any non-empty code is accepted as the userid, unlike the real service's one-time
                // auth code.
                SmsGatewayServer.reply(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"userid\":\"" + code.replace("\"", "") + "\"}");
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : "8098";
        start(Integer.parseInt(port));
        System.out.println("DingTalk stand-in listening on localhost:" + port);
    }
}
