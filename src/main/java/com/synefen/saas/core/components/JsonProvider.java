/*
 * Spring component that turns any object into JSON text with fastjson's default settings.
 */
package com.synefen.saas.core.components;

import com.alibaba.fastjson.JSON;

import org.springframework.stereotype.Component;

/**
 * 对象转 JSON 文本
 */
@Component
public class JsonProvider {

    public String getJson(Object object) {
        return JSON.toJSONString(object);
    }
}
