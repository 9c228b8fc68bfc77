/*
 * Serves the macro-script debugging endpoints under /api/runtime. Two GETs return the session's
 * collected log text (or clear it) and report whether debug mode is on. Four PUTs switch debug
 * mode, refresh the debug frame, send a debugger action and evaluate a script. Each endpoint
 * resolves the caller through getUser and delegates to DebugGui or to the session and log
 * providers. The result is wrapped with success, or, on any exception, the stack trace is printed
 * and error is returned with status 500.
 */
package cn.elnorix.runtime.macro.controller;

import cn.elnorix.common.controller.Resource;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.macro.runner.DebugFrameInfo;
import cn.elnorix.runtime.macro.runner.DebugGui;
import cn.elnorix.util.http.CookieUtil;

import com.synefen.saas.core.InjectResolverFactory;
import com.synefen.saas.core.components.FeatureOptionChecker;
import com.synefen.saas.core.components.SessionProvider;
import com.synefen.saas.core.logs.LoggerEventMessage;
import com.synefen.saas.core.logs.SysLogProvider;
import com.synefen.saas.core.utils.ExceptionUtils;
import com.synefen.saas.logging.LoggerProviderImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(tags = "debug调试模块")
@Component
@RequestMapping(path = "/api/runtime", produces = "application/json;charset=UTF-8")
public class MacroController extends AbstractRuntimeController {

    @GetMapping("/macro/log")
    @ResponseStatus(HttpStatus.OK)
    @ApiOperation(value = "宏脚本输出日志文件", notes = "宏脚本输出日志文件")
    public Resource doRunScript() {
        // The variable is declared outside the try so the error response can still report the
        // session id, which stays null if getUser fails.
        String sessionId = null;
        try {

            sessionId = this.getUser().getSessionid();
            String clear = request.getParameter("clear");
            Map<String, String> map = new HashMap<>();
            map.put("status", "ok");
            StringBuilder sb = new StringBuilder();
            SessionProvider sessionProvider = InjectResolverFactory.resolve(SessionProvider.class);
            // Only the exact string true clears the log; any other value, or a missing parameter,
            // reads the log instead.
            if ("true".equals(clear)) {
                // Clearing puts an empty list in the session attribute and also deletes the
                // messages SysLogProvider holds for this session id, and the data returned is then
                // an empty string.
                sessionProvider.setAttribute(SysLogProvider.DEBUG_SESSION, new ArrayList<LoggerEventMessage>());
                SysLogProvider.deleteMessages(sessionId);// 清空
            } else {
                final Collection<LoggerEventMessage> logMessages = (Collection<LoggerEventMessage>) sessionProvider.getAttribute(SysLogProvider.DEBUG_SESSION);

                if (!CollectionUtils.isEmpty(logMessages)) {
                    // Each message becomes text followed by a </br> tag, so messages a and b give
                    // a</br>b</br>.
                    logMessages.forEach(lm -> sb.append(String.format("%s</br>", lm.getMessage())));
                } else {
                    // An empty or absent list yields this placeholder text instead of an empty
                    // string.
                    sb.append("暂无日志信息...");
                }
            }
            map.put("data", sb.toString());
            map.put("session", sessionId);
            // The value is the text true or false, depending on whether the JDBC appender
            // print-flag feature is enabled.
            map.put("enableLogging", String.valueOf(FeatureOptionChecker.isEnable(LoggerProviderImpl.JDBC_APPENDER_ENABLED_PRINT_FLAG)));

            // The request cookie of the same name is echoed back, with the literal NULL when the
            // request lacks it.
            Cookie cookie = CookieUtil.getCookie(LoggerProviderImpl.JDBC_APPENDER_ENABLED_PRINT_FLAG, this.request);
            if (cookie != null) {
                map.put("cookie", cookie.getValue());
            } else {
                map.put("cookie", "NULL");
            }
            return success("ok", map);
        } catch (Exception e) {
            e.printStackTrace();
            // The error text packs the session id, the flag state and the full stack message into
            // one semicolon-separated string.
            return error(500, String.format("Session=%s;enableLogging=%s;detail=%s", sessionId, FeatureOptionChecker.isEnable(LoggerProviderImpl.JDBC_APPENDER_ENABLED_PRINT_FLAG), ExceptionUtils.getStackMessage(e)), null);
        }
    }


    @GetMapping("/macro/isdebug")
    @ApiOperation(value = "是否开启调式模式", notes = "是否开启调式模式")
    public Resource isDebugModule() {
        try {
            boolean result = DebugGui.isDebugModule(this.getUser().getSessionid());
            return success("ok", result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }

    @PutMapping("/macro/debug")
    @ApiOperation(value = "设置是否开启调式模式", notes = "设置是否开启调式模式")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "isDebug", value = "是否开启", required = true, paramType = "query", dataType = "boolean"),
    })
    public Resource setDebugModule(boolean isDebug) {
        try {
            // isDebug is bound from the query parameter, and the session id selects whose debug
            // state DebugGui changes and reports back.
            DebugFrameInfo result = DebugGui.setDebugModule(isDebug, this.getUser().getSessionid());

            return success("ok", result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }


    @PutMapping("/macro/refresh")
    @ApiOperation(value = "debug调式模式(刷新操作)", notes = "debug调式模式(刷新操作)")
    public Resource viewDebugFrameInfo() {
        try {
            // An empty string is passed as the first argument, and the session id selects whose
            // frame info is returned.
            DebugFrameInfo result = DebugGui.viewDebugFrameInfo("", this.getUser().getSessionid());
            return success("ok", result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }


    @PutMapping("/macro/conduct")
    @ApiOperation(value = "debug调式模式(操作)", notes = "debug调式模式(操作)")
    public Resource actionPerformed(String action) {
        try {
            // action is forwarded unchanged, so its accepted values are whatever
            // DebugGui.actionPerformed handles.
            DebugFrameInfo result = DebugGui.actionPerformed(action, this.getUser().getSessionid());
            return success("ok", result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }


    @PutMapping("/macro/evalexpr")
    @ApiOperation(value = "debug调式模式(运行脚本)", notes = "debug调式模式(刷新操作)")
    public Resource evalExpr(@RequestBody String script) {
        try {
            // The raw request body is the script. Unlike the other debug calls, this one is keyed
            // by the user id rather than the session id.
            String result = DebugGui.evalExpr(script, this.getUser().getId());
            return success("ok", result);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }
}
