/*
 * Base class for runtime controllers. Subclasses use the injected request and session, read
 * parameters and the current web user through static helpers, and wrap results or exceptions in a
 * Resource that holds a status code, a message and data. getDomain reuses the same user lookup, so
 * it returns null whenever no user is found. Document assembly from a request body goes to the
 * injected document service along with the current user.
 */
package cn.elnorix.runtime.common.controller;

import cn.elnorix.authtime.common.service.AuthTimeServiceManager;
import cn.elnorix.base.web.WebUser;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.controller.ResourceNotFoundException;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.util.DocumentRequestUtil;

import com.synefen.services.impls.DocumentServiceImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 运行时控制器基类: 请求、会话、参数、当前用户与统一返回
 */
public abstract class AbstractRuntimeController {

    /**
     * Spring injects a request proxy here, so each call reaches the request bound to the current
     * thread rather than one fixed request.
     */
    @Autowired
    protected HttpServletRequest request;

    @Autowired
    protected HttpSession session;

    @Autowired
    private DocumentServiceImpl documentService;

    protected ParamsTable getParams() {
        return DocumentRequestUtil.getParams(request);
    }

    protected WebUser getUser() {
        return AuthTimeServiceManager.getWebUser(request);
    }

    protected String getDomain() {
        IUser user = getUser();
        return user != null ? user.getDomainid() : null;
    }

    protected Resource success(String msg, Object data) {
        return Resource.ok(data, msg);
    }

    protected Resource error(int code, String msg, Object errors) {
        return Resource.error(code, msg, errors);
    }

    /**
     * Any exception becomes status 500 with its message as text, and that message may be null.
     */
    protected Resource error(Exception e) {
        return new Resource(500, e.getMessage(), null);
    }

    protected Resource resourceNotFound(ResourceNotFoundException e) {
        return new Resource(404, e.getMessage(), null);
    }

    /**
     * 由请求包体(baseJsonPath 处的文档 JSON)组装文档, 同 DocumentServiceImpl
     */
    protected Document prepareDocument(String content, String applicationId, String baseJsonPath, ParamsTable params)
            throws Exception {
        return documentService.prepareDocument(content, applicationId, baseJsonPath, params, getUser());
    }
}
