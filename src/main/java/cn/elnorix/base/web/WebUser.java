/*
 * Logged-in front-end user: a copy of a UserVO that also implements IUser, adding a session id and
 * a default application, and stored in the HTTP session under one attribute name.
 */
package cn.elnorix.base.web;

import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.auth.IUser;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;

/**
 * 登录到前台的用户, 保存在会话中
 */
public class WebUser extends UserVO implements IUser {

    private static final long serialVersionUID = 1L;

    /** 会话中保存登录用户的属性名 */
    public static final String SESSION_ATTRIBUTE = "FRONT_USER";

    private String sessionid;

    private String defaultApplication;

    public WebUser(UserVO user) {
        // Copies every bean property that has a getter on user and a setter here, carrying over
        // all UserVO fields.
        BeanUtils.copyProperties(user, this);
    }

    public static void setWebUser(WebUser user, HttpServletRequest request) {
        // getSession() creates a session if none exists, so the recorded id is always that of the
        // session the user is then stored in.
        user.setSessionid(request.getSession().getId());
        request.getSession().setAttribute(SESSION_ATTRIBUTE, user);
    }

    @Override
    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getDefaultApplication() {
        return defaultApplication;
    }

    public void setDefaultApplication(String defaultApplication) {
        this.defaultApplication = defaultApplication;
    }
}
