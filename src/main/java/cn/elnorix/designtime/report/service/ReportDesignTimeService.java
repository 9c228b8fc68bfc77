package cn.elnorix.designtime.report.service;

import cn.elnorix.common.model.report.Report;

public interface ReportDesignTimeService {

    Report doView(String id);
}
