package cn.elnorix.designtime.report.service;

import cn.elnorix.common.model.report.Report;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class ReportDesignTimeServiceImpl extends DesignTimeService<Report> implements ReportDesignTimeService {

    public ReportDesignTimeServiceImpl() {
        super("report", Report.class);
    }
}
