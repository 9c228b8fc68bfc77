/*
 * Resolves a dingding user id from a login code in two GET calls. The first trades the configured
 * appkey and appsecret for an access token. The second sends that token with the code to
 * user/getuserinfo. A nonzero errcode from either call ends the method with an Exception carrying
 * errmsg.
 */
package cn.elnorix.support.dingding.service;

import cn.elnorix.common.util.PropertyUtil;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 钉钉开放接口: 由免登授权码取用户id (地址为设置 dingding.api.url)
 */
public class DdApiService {

    public static String getUserInfo(String code, String domainId) throws Exception {
        String url = PropertyUtil.get("dingding.api.url");
        Map<String, Object> params = new HashMap<>();
        params.put("appkey", PropertyUtil.get("dingding.appkey"));
        params.put("appsecret", PropertyUtil.get("dingding.appsecret"));
        JSONObject token = JSON.parseObject(HttpUtil.get(url + "/gettoken", params));
        // getIntValue gives 0 when errcode is absent, so a reply without errcode counts as
        // success.
        if (token.getIntValue("errcode") != 0) {
            throw new Exception("钉钉取 access_token 失败: " + token.getString("errmsg"));
        }
        // The map is reused; clearing it keeps the app credentials out of the second request.
        params.clear();
        params.put("access_token", token.getString("access_token"));
        params.put("code", code);
        JSONObject info = JSON.parseObject(HttpUtil.get(url + "/user/getuserinfo", params));
        if (info.getIntValue("errcode") != 0) {
            throw new Exception("钉钉取用户信息失败: " + info.getString("errmsg"));
        }
        return info.getString("userid");
    }
}
