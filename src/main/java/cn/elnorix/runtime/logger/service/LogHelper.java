/*
 * Records an operation log entry with the client address taken from the request.
 */
package cn.elnorix.runtime.logger.service;

import cn.elnorix.authtime.logger.model.LogVO;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录操作日志
 */
public class LogHelper {

    public static String getRequestIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // Takes the first entry of X-Forwarded-For, e.g. "client, proxy" gives client, else the
        // socket's remote address.
        return StringUtil.isBlank(ip) ? request.getRemoteAddr() : ip.split(",")[0].trim();
    }

    public static void saveLogByDyAction(String type, String description, IUser user, HttpServletRequest request)
            throws Exception {
        new LogProcess().doCreate(LogVO.valueOf(user, type, description, getRequestIp(request)));
    }
}
