package cn.elnorix.designtime.common.service;

import cn.elnorix.designtime.activity.service.ActivityDesignTimeService;
import cn.elnorix.designtime.api.service.ApiDesignTimeService;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.datasource.service.DataSourceDesignTimeService;
import cn.elnorix.designtime.form.service.FormDesignTimeService;
import cn.elnorix.designtime.report.service.ReportDesignTimeService;
import cn.elnorix.designtime.report.service.ReportDesignTimeServiceImpl;
import cn.elnorix.designtime.resource.service.ResourceDesignTimeService;
import cn.elnorix.designtime.role.service.RoleDesignTimeService;
import cn.elnorix.designtime.style.repository.service.StyleRepositoryDesignTimeService;
import cn.elnorix.designtime.view.service.ViewDesignTimeService;
import cn.elnorix.designtime.workflow.definition.service.BillDefiDesignTimeService;

/**
 * 设计时服务入口, 各服务无状态, 共用一个实例
 */
public class DesignTimeServiceManager {

    private static final ApplicationDesignTimeService APPLICATION = new ApplicationDesignTimeService();
    private static final DataSourceDesignTimeService DATA_SOURCE = new DataSourceDesignTimeService();
    private static final FormDesignTimeService FORM = new FormDesignTimeService();
    private static final ViewDesignTimeService VIEW = new ViewDesignTimeService();
    private static final ActivityDesignTimeService ACTIVITY = new ActivityDesignTimeService();
    private static final ResourceDesignTimeService RESOURCE = new ResourceDesignTimeService();
    private static final RoleDesignTimeService ROLE = new RoleDesignTimeService();
    private static final ApiDesignTimeService API = new ApiDesignTimeService();
    private static final BillDefiDesignTimeService BILL_DEFI = new BillDefiDesignTimeService();
    private static final StyleRepositoryDesignTimeService STYLE = new StyleRepositoryDesignTimeService();
    private static final ReportDesignTimeService REPORT = new ReportDesignTimeServiceImpl();

    public static ApplicationDesignTimeService applicationDesignTimeService() {
        return APPLICATION;
    }

    public static DataSourceDesignTimeService dataSourceDesignTimeService() {
        return DATA_SOURCE;
    }

    public static FormDesignTimeService formDesignTimeService() {
        return FORM;
    }

    public static ViewDesignTimeService viewDesignTimeService() {
        return VIEW;
    }

    public static ActivityDesignTimeService activityDesignTimeService() {
        return ACTIVITY;
    }

    public static ResourceDesignTimeService resourceDesignTimeService() {
        return RESOURCE;
    }

    public static RoleDesignTimeService roleDesignTimeService() {
        return ROLE;
    }

    public static ApiDesignTimeService apiDesignTimeService() {
        return API;
    }

    public static BillDefiDesignTimeService billDefiDesignTimeService() {
        return BILL_DEFI;
    }

    public static StyleRepositoryDesignTimeService styleRepositoryDesignTimeService() {
        return STYLE;
    }

    public static ReportDesignTimeService reportDesignTimeService() {
        return REPORT;
    }
}
