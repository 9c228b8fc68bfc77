package cn.elnorix.interceptor;

import cn.elnorix.authtime.common.dao.PersistenceUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 请求结束时关闭本线程打开的应用数据库连接
 */
public class PersistenceHandlerInterceptor extends HandlerInterceptorAdapter {

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        PersistenceUtils.closeSessionAndConnection();
    }
}
