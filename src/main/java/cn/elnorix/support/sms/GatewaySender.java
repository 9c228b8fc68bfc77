/*
 * Sends SMS through an HTTP gateway by POSTing form-encoded mobile, content and subcode. The batch
 * methods make one request per number and add up the per-message counts.
 */
package cn.elnorix.support.sms;

import cn.elnorix.common.util.PropertyUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 通过 HTTP 短信网关（设置 sms.gateway.url）发送短信，返回成功发送的条数
 */
public class GatewaySender implements ISender {

    public int sendMessage(String mobile, String content) throws Exception {
        // Delegates with an empty subcode.
        return sendMessage(mobile, content, "");
    }

    public int sendMessage(String mobile, String content, String subcode) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(PropertyUtil.get("sms.gateway.url")).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Each value is URL-encoded as UTF-8, so an & or = inside content cannot split the form. A
        // null subcode becomes empty, while a null mobile or content throws from URLEncoder.
        String body = "mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&content=" + URLEncoder.encode(content, "UTF-8")
                + "&subcode=" + URLEncoder.encode(subcode == null ? "" : subcode, "UTF-8");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Waits for the gateway's reply. Only status 200 counts as sent and anything else throws,
        // so 1 is returned only on success.
        int code = conn.getResponseCode();
        conn.disconnect();
        if (code != 200) {
            throw new Exception("SMS gateway answered " + code);
        }
        return 1;
    }

    public int battchSendMessage(String[] mobileList, String smscontent) throws Exception {
        return battchSendMessage(mobileList, smscontent, "");
    }

    public int battchSendMessage(String[] mobileList, String smsContent, String subcode) throws Exception {
        int sent = 0;
        // Numbers are sent one after another. An exception on one number stops the rest and
        // propagates, so no count is returned for messages already sent. Three accepted numbers
        // give 3.
        for (String mobile : mobileList) {
            sent += sendMessage(mobile, smsContent, subcode);
        }
        return sent;
    }
}
