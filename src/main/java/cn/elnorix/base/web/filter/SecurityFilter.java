/*
 * Servlet filter that resolves the logged-in user before the rest of the chain runs, so later
 * handlers find the user in the session and request attributes.
 */
package cn.elnorix.base.web.filter;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * 将令牌所指的登录用户放入会话(WebUser), 供其后的处理取用
 */
public class SecurityFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // Requests without any cookies skip the lookup; the chain continues either way, with or
        // without a user.
        if (req.getCookies() != null) {
            AuthTimeServiceManager.getWebUser(req);
        }
        chain.doFilter(request, response);
    }
}
