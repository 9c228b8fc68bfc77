/*
 * Reads and writes session-scoped attributes of the request bound to the current thread, through
 * Spring's RequestContextHolder. isActive tells callers whether such a request exists.
 */
package com.synefen.saas.core.components;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 当前请求的 HTTP 会话里的属性
 */
@Component
public class SessionProvider {

    public Object getAttribute(String name) {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, so callers check isActive first.
        return RequestContextHolder.currentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_SESSION);
    }

    public void setAttribute(String name, Object value) {
        RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_SESSION);
    }

    /** 当前线程是否在处理一个 HTTP 请求 */
    public boolean isActive() {
        // getRequestAttributes returns null here instead of throwing.
        return RequestContextHolder.getRequestAttributes() != null;
    }
}
