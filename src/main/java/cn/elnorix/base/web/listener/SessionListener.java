/*
 * On session destruction, removes the stored WebUser and logs its login name at debug level.
 */
package cn.elnorix.base.web.listener;

import cn.elnorix.base.web.WebUser;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话销毁时移除其中的登录用户
 */
public class SessionListener implements HttpSessionListener {

    private static final Logger log = LoggerFactory.getLogger(SessionListener.class);

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        Object user = se.getSession().getAttribute(WebUser.SESSION_ATTRIBUTE);
        if (user != null) {
            se.getSession().removeAttribute(WebUser.SESSION_ATTRIBUTE);
            // The cast relies on this attribute holding a WebUser, as WebUser.setWebUser stores
            // it.
            log.debug("session of {} ended", ((WebUser) user).getLoginno());
        }
    }
}
