/*
 * Immutable reply holding a code, a message and data. Lombok generates the getters, and success is
 * the only factory, always setting code 0.
 */
package com.synefen.saas.domains.dtos;

import lombok.Getter;

/**
 * Ajax 返回: code 0 为成功
 */
@Getter
public class AjaxResult {

    private final int code;

    private final String msg;

    private final Object data;

    private AjaxResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static AjaxResult success(String msg, Object data) {
        return new AjaxResult(0, msg, data);
    }
}
