/*
 * Spring MVC interceptor that decides whether a request may proceed. It lets a request through
 * when the URI is on a list of open paths, when a /rest/ URI carries a valid accessToken
 * parameter, or when a user id (or, failing that, a debug user id) can be read from the request's
 * token. Otherwise it answers 401 with a JSON error body. When the token expires within an hour,
 * it adds a fresh token cookie to the response.
 */
package cn.elnorix.runtime.rest.security;

import cn.elnorix.common.util.Security;
import cn.elnorix.runtime.rest.security.service.AccessTokenService;
import cn.elnorix.runtime.rest.security.service.JwtAccessTokenServiceImpl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RestSecurityHandlerInterceptor extends HandlerInterceptorAdapter {
	private static final Logger log = LoggerFactory.getLogger(RestSecurityHandlerInterceptor.class) ;

	/**
	 * Spring injects the jwtAccessTokenService bean here, and that replaces the initializer value
	 * when the class is built by the container.
	 */
	@Autowired
	@Qualifier("jwtAccessTokenService")
	private AccessTokenService accessTokenService = new JwtAccessTokenServiceImpl();

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		//无需登陆
		String login = request.getContextPath() + "/api/runtime/login.*";
		String dingdingLogin = request.getContextPath() + "/api/runtime/dingding/authlogin";
		String syncDataForm = request.getContextPath() + "/api/runtime/synchronization.*";
		String syncOperation = request.getContextPath() + "/runtime/sync/.*";
		String pathInfo = request.getPathInfo();
		// The URI is rebuilt from context path, servlet path and path info so it can be compared
		// with the patterns above, which begin with the context path. For example, /app plus /api
		// plus /runtime/login gives /app/api/runtime/login.
		String uri = request.getContextPath() + request.getServletPath() + (pathInfo != null ? pathInfo : "");
		// The login and sync strings are regexes anchored at the start. The other open paths are
		// matched by pattern or suffix, and do-refresh is open only for PUT.
		if (uri.matches("^" + login) || uri.matches("^" + dingdingLogin) || uri.matches("^" + syncDataForm) || uri.matches("^" + syncOperation) ||
				uri.matches(".*/showjrxml/[^/]+") || uri.endsWith("/getCustomColumnsInfos") || uri.endsWith("/accessToken") || (uri.endsWith("/components/do-refresh") && "put".equalsIgnoreCase(request.getMethod()))){
			return true;
		}
		try {
			if (uri.indexOf("/rest/") > -1) {
				//rest接口accessToken认证
				String token = request.getParameter("accessToken");
				// A failed check is not a rejection: the request falls through to the user-token
				// checks. An exception from the check reaches the catch and gives 401.
				if (accessTokenService.checkAccessToken(token, "example_app")) {
					return true;
				}
			}
			String userId = Security.getUserIdFromToken(request);
			//从debugToken中获取调试用户
			if (userId == null) {
				// Debug users are tried only when no regular user id is found.
				userId = Security.getDebugUserIdFromToken(request);
				if(userId == null){
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					writeErrorJsonMsg(response, "未登录或登录已过期");
					return false;
				}
				String token = Security.getToken(userId);
				long expiresAt = Security.getDebugUserExpiresAtFromToken(request);
				long now = System.currentTimeMillis();
				// Both times are in milliseconds, so the limit is 3,600,000. A token expiring in
				// 30 minutes gives 1,800,000, which is below the limit, so the debugToken cookie
				// is replaced for path /.
				if(expiresAt - now < 1000*60*60){
					//如果过期时间小于一小时，则延长token
					Cookie cookie = new Cookie("debugToken", token);
					cookie.setPath("/");
					response.addCookie(cookie);
				}
			}else{
				String token = Security.getToken(userId);
				long expiresAt = Security.getUserExpiresAtFromToken(request);
				long now = System.currentTimeMillis();
				if(expiresAt - now < 1000*60*60){
					//如果过期时间小于一小时，则延长token
					Cookie cookie = new Cookie("accessToken", token);
					cookie.setPath("/");
					response.addCookie(cookie);
				}
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			writeErrorJsonMsg(response, "未登录或登录已过期");
			return false;
		}
		return super.preHandle(request, response, handler);
	}

	/**
	 * errcode copies the status already set on the response, so callers must set the status first.
	 * The body is UTF-8 JSON holding errcode and errmsg.
	 */
	private void writeErrorJsonMsg(HttpServletResponse response, String msg) throws Exception {
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json; charset=utf-8");
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("errcode", response.getStatus());
		jsonObject.put("errmsg", msg);
		response.getWriter().write(jsonObject.toString());
	}


}
