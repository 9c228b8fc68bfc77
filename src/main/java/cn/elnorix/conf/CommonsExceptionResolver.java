package cn.elnorix.conf;

import cn.elnorix.common.exception.OBPMValidateException;

import com.alibaba.fastjson.JSONObject;
import com.synefen.saas.core.exceptions.SaasBadException;
import com.synefen.saas.core.exceptions.SaasNofoundException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * 处理未捕获的异常: Spring 自身的异常按其状态码, 其余写成 {errcode, errmsg} 的 JSON
 */
public class CommonsExceptionResolver implements HandlerExceptionResolver {

    private static final Logger log = LoggerFactory.getLogger(CommonsExceptionResolver.class);

    private final DefaultHandlerExceptionResolver defaults = new DefaultHandlerExceptionResolver();

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
                                         Exception ex) {
        ModelAndView mv = defaults.resolveException(request, response, handler, ex);
        if (mv != null) {
            return mv;
        }
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        ResponseStatus rs = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(), ResponseStatus.class);
        if (rs != null) {
            status = rs.code();
        } else if (ex instanceof SaasNofoundException) {
            status = HttpStatus.NOT_FOUND;
        } else if (ex instanceof SaasBadException || ex instanceof OBPMValidateException) {
            status = HttpStatus.BAD_REQUEST;
        }
        if (status == HttpStatus.INTERNAL_SERVER_ERROR) {
            log.error(request.getRequestURI(), ex);
        }
        JSONObject json = new JSONObject();
        json.put("errcode", status.value());
        json.put("errmsg", ex.getMessage());
        try {
            response.setStatus(status.value());
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(json.toJSONString());
        } catch (Exception e) {
            log.error("cannot write error", e);
        }
        return new ModelAndView();
    }
}
