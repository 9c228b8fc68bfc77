package cn.elnorix.runtime.report.service;

import cn.elnorix.common.exception.CommonException;
import cn.elnorix.common.model.report.QueryColumnInfo;
import cn.elnorix.common.model.report.Report;

import java.util.List;

public interface RuntimeOpenQueryService {
    public List<QueryColumnInfo> getQueryColumnInfos(String dsType, String url, String  userName, String userPwd, String sql)
            throws CommonException;

    public List<QueryColumnInfo> getProcedureColumnsInfos(String dsType, String url, String  userName, String userPwd, String procedureName)
            throws Exception;

    /**
     * 部署预览数据
     * @param dynamicReport
     * @param dsType
     * @param url
     * @param userName
     * @param userPwd
     * @param sql
     * @throws CommonException
     */
    public void generateDynamicReportDataSource(Report dynamicReport, String dsType, String url, String userName, String userPwd, String sql)
            throws CommonException;

    /**
     * 生成存储过程报表预览数据
     * @param dynamicReport
     * @param dsType
     * @param url
     * @param userName
     * @param userPwd
     * @param sql
     * @throws Exception
     */
    public void generateDynamicReportDataSourceByProcedure(Report dynamicReport, String dsType, String url, String userName, String userPwd, String sql)
                throws Exception;
}
