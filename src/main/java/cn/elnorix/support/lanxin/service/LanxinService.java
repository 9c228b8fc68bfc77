/*
 * Posts one message as a JSON body to the configured lanxin.url and returns the raw response text.
 */
package cn.elnorix.support.lanxin.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.runtime.dynaform.document.model.IDocument;

import cn.hutool.http.HttpRequest;
import com.alibaba.fastjson.JSONObject;

/**
 * 蓝信消息服务: 向设置 lanxin.url 所指的消息接口发送一条消息
 */
public class LanxinService {

    public static String send(String subject, String summary, String receiver, IDocument document, IUser sender) {
        JSONObject msg = new JSONObject();
        msg.put("receiver", receiver);
        msg.put("title", subject);
        msg.put("content", summary);
        // A null document or sender is accepted and sends null for docId or sender; receiver,
        // title and content pass through unchanged.
        msg.put("docId", document != null ? document.getId() : null);
        msg.put("sender", sender != null ? sender.getLoginno() : null);
        return HttpRequest.post(PropertyUtil.get("lanxin.url")).body(msg.toJSONString()).execute().body();
    }
}
