/*
 * Hands out the system-level user, domain and role services as shared instances and resolves the
 * logged-in user for a request. getWebUser prefers a user id taken from a request token. It
 * reloads that user from the database and caches it as a request attribute, and otherwise falls
 * back to the user stored in the session.
 */
package cn.elnorix.authtime.common.service;

import cn.elnorix.authtime.domain.service.DomainProcess;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.authtime.user.service.UserProcess;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.util.Security;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.role.service.RoleDesignTimeService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 系统(授权)服务的入口
 */
public class AuthTimeServiceManager {

    private static final UserProcess USER_PROCESS = new UserProcess();

    private static final DomainProcess DOMAIN_PROCESS = new DomainProcess();

    public static UserProcess userRuntimeService() {
        return USER_PROCESS;
    }

    public static DomainProcess domainRuntimeService() {
        return DOMAIN_PROCESS;
    }

    public static RoleDesignTimeService roleRuntimeService() {
        return DesignTimeServiceManager.roleDesignTimeService();
    }

    /**
     * 当前登录用户: 令牌(accessToken, 其次 debugToken)所指的用户(每个请求从库中读取一次, 其资料的修改
     * 在下一请求即可见), 无令牌时为会话中的用户
     */
    public static WebUser getWebUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        WebUser user = session == null ? null : (WebUser) session.getAttribute(WebUser.SESSION_ATTRIBUTE);
        String userId = Security.getUserIdFromToken(request);
        if (userId == null) {
            userId = Security.getDebugUserIdFromToken(request);
        }
        // A user already resolved earlier in this request for the same id is returned without
        // another database read.
        WebUser current = (WebUser) request.getAttribute(WebUser.SESSION_ATTRIBUTE);
        if (userId != null && current != null && userId.equals(current.getId())) {
            return current;
        }
        if (userId != null) {
            try {
                UserVO vo = USER_PROCESS.doView(userId);
                // A token id that matches no user yields null, not the session user.
                user = vo == null ? null : new WebUser(vo);
            } catch (Exception e) {
                return null;
            }
            if (user != null) {
                // Stores the fresh user in the session and also on the request, so later calls in
                // this request take the early return above.
                WebUser.setWebUser(user, request);
                request.setAttribute(WebUser.SESSION_ATTRIBUTE, user);
            }
        }
        return user;
    }
}
