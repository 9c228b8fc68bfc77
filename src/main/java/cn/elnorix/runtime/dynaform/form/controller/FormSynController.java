/*
 * Synchronises an application's form tables on a background thread and reports its progress.
 * syncDataForm publishes a fresh error buffer in a static volatile field, then starts a thread
 * named "syncDataFormThread". That thread initialises the application tables and creates or
 * updates one dynamic table per form, appending any failures to the buffer. getSyncFromStatus
 * finds the thread by that name to tell a running sync apart from one that has finished, and reads
 * the shared buffer for its result.
 */
package cn.elnorix.runtime.dynaform.form.controller;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.controller.Resource;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.controller.AbstractRuntimeController;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormTableProcessBean;
import cn.elnorix.runtime.dynaform.form.service.FormRunTimeService;
import cn.elnorix.util.RuntimeDaoManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.sql.Connection;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/runtime")
@Scope("prototype")
@Api(tags = "表单同步模块")
public class FormSynController extends AbstractRuntimeController {

    /**
     * Read inside the background thread, not only on the request thread.
     */
    @Autowired
    private FormRunTimeService formRunTimeService;

    /** 最近一次同步的报错, 尚未同步时为 null */
    private static volatile StringBuffer lastSynFormError;

    @PostMapping("/synchronization/forms")
    @ApiOperation(value = "同步数据表单", notes = "同步数据表单")
    @ApiImplicitParams({
    	@ApiImplicitParam(name = "applicationId", value = "软件id", required = true, paramType = "query", dataType = "string")
    })
    public Resource syncDataForm(@RequestParam String applicationId) throws Exception {
        try {
            // A new buffer is published before the thread starts, so the status endpoint never
            // reads errors from an earlier run. StringBuffer appends are synchronized between
            // threads.
            StringBuffer synFormError = new StringBuffer();
            lastSynFormError = synFormError;
            // The thread name must stay "syncDataFormThread", because the status endpoint finds
            // the running sync only by this name.
            new Thread(new Runnable() {
                @Override
                public void run() {

                	// 1.线程名称
                	Thread.currentThread().setName("syncDataFormThread");
                    try {
                    	// 2.定义业务逻辑层
                        ApplicationDesignTimeService applicationService = DesignTimeServiceManager.applicationDesignTimeService();
                        Application application = applicationService.findById(applicationId);
                        DataSource dataSourceDefine = application.getDataSourceDefine();
                        Connection conn = dataSourceDefine.getConnection();
                        // The application's base tables are initialised before any form table is
                        // synchronised.
                        RuntimeDaoManager
                                .getApplicationInitDAO(new WrapConnection(dataSourceDefine.getSqlDataSource(), conn, null, application.getApplicationid()), dataSourceDefine.getDbTypeName())
                                .initTables();

                        // 3.获得对应表单数据
                        Collection<Form> forms = formRunTimeService.getFormsByApplication(application.getId());
                        FormTableProcessBean bean = new FormTableProcessBean(application.getId());
                        
                        // 4.进行表单同步
                        for (Form form : forms) {
                            // Each form has its own catch, so one failing form is recorded with
                            // its name and the rest still run.
                            try {
                                bean.createOrUpdateDynaTable(form, null); 
                            } catch (Exception e) {
                                e.printStackTrace();
                                synFormError.append("同步" + form.getName() + "表时报错" + e.getMessage() + ",");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure before or outside the loop is recorded as a general sync
                        // error.
                        synFormError.append("同步时报错" + e.getMessage() + ",");
                    } finally {
                        try {
                            // The session and connection are closed whether the sync succeeded or
                            // not.
                            PersistenceUtils.closeSessionAndConnection();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "syncDataFormThread").start();
            // Returns at once, so the message is usually still empty; the outcome is read through
            // the status endpoint.
            return success("ok", synFormError.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }

    @GetMapping("/synchronization/forms/status")
    @ApiOperation(value = "获取同步表单状态", notes = "获取同步表单状态")
    public Resource getSyncFromStatus() throws Exception {
        try {
            // 1.查找同步线程
            Thread thread = getThreadByName("syncDataFormThread");
            
            // 2.msg状态消息
            String msg = "正在同步中";
            
            // 3.判断情况
            if (thread == null && lastSynFormError != null && lastSynFormError.length() > 0) {
                // Once the thread is gone, any recorded error text is reported as a 500 error.
                // While the thread runs, "正在同步中" is returned.
                return error(500, lastSynFormError.toString(), null);
            }
            if (thread == null) {
                // A null buffer means no sync has started since class load; an empty one after the
                // thread ends means success.
                msg = lastSynFormError == null ? "尚未同步" : "同步成功";
            }
            
            return success("ok", msg);
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, e.getMessage(), null);
        }
    }

    /**
     * 根据线程名称获取线程
     *
     * @param threadName
     * @return Thread
     */
    public Thread getThreadByName(String threadName) {
        // Scans every live thread and returns the first whose name matches, or null if none does.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(threadName)) {
                System.out.println(t.getName());
                return t;
            }
        }
        return null;
    }

}
