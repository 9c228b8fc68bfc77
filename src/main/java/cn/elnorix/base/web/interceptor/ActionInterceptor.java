/*
 * Spring MVC interceptor that lets a request through only when a logged-in user can be resolved,
 * and otherwise redirects to the login endpoint under the context path.
 */
package cn.elnorix.base.web.interceptor;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * *.action 请求须已登录, 否则转到登录页
 */
public class ActionInterceptor extends HandlerInterceptorAdapter {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (AuthTimeServiceManager.getWebUser(request) == null) {
            response.sendRedirect(request.getContextPath() + "/api/login");
            // Returning false stops the handler from running once the redirect is sent.
            return false;
        }
        return true;
    }
}
