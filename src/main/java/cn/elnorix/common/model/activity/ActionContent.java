/*
 * Immutable holder for the servlet request and response of one action run. Both are set in the
 * constructor and read through getters only, since no setters exist.
 */
package cn.elnorix.common.model.activity;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;

/**
 * 一次操作执行的请求上下文
 */
@Getter
public class ActionContent {
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public ActionContent(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }
}
