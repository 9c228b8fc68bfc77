/*
 * Declares the runtime report service. It loads Report definitions, reads the result columns of a
 * report's data source and builds reports from several sources: a report id, view documents, a
 * custom source, form data or a stored procedure. Separate methods produce Excel or PDF output,
 * and each of these returns a String.
 */
package cn.elnorix.runtime.report.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.report.QueryColumnInfo;
import cn.elnorix.common.model.report.Report;
import cn.elnorix.runtime.common.service.RunTimeFileService;
import cn.elnorix.runtime.dynaform.document.ejb.Document;

import java.util.Collection;
import java.util.List;

/**
 * 报表服务
 */
public interface ReportService extends RunTimeFileService<Report> {
	/**
	 * 查看报表信息
	 */
	public Report doView(String id) throws Exception;

	/**
	 * 获取返回结果字段集合
	 * @param dsType
	 * @param sql
	 * @return
	 */
	public List<QueryColumnInfo> getQueryColumnInfos(String dsType, String url, String sql,IUser user,Report report,ParamsTable params) throws Exception;

	/**
	 * 生成动态报表 动态数据源
	 * @param reportId
	 * @param user
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public String generateDynamicReportByReportId(String reportId, IUser user, ParamsTable params) throws Exception;

	/**
	 * Takes the same report id, user and params as generateDynamicReportByReportId.
	 */
	public String generateExcelByReportId(String reportId, IUser user, ParamsTable params) throws Exception;

	public String generatePdfByReportId(String reportId, IUser user, ParamsTable params) throws Exception;


	/**
	 * 获取报表字段JrxmlString
	 * @param params
	 * @param user
	 * @param document
	 * @return
	 * @throws Exception
	 */
	public String getQueryString(ParamsTable params, IUser user, Document document, List<Object> queryParams,Report report) throws Exception;


	/**
	 * The caller supplies the view documents already collected, so this method receives the data
	 * instead of querying for it.
	 */
	public String generateDynamicReportByViewDataSource(Report report, Collection<Document> documents, ParamsTable params, IUser user) throws Exception;

	public String generateDynamicReportByCustomDataSource(Report report, ParamsTable params, IUser user) throws Exception;


	public String generateDynamicReportByFormDataSource(Report report,ParamsTable params, IUser user,String formId) throws Exception;


	public String generatePdfByFormDataSource(Report report, ParamsTable params, IUser user, String formId) throws Exception;


	/**
	 * The view and form column lookups need only an id, while getQueryColumnInfos needs a data
	 * source type, a URL and SQL.
	 */
	public List<QueryColumnInfo> getViewColumnsInfos(String viewId) throws Exception;

	public String generateExcelByViewDataSource(Report report, Collection<Document> documents,ParamsTable params, IUser user) throws Exception;

	public String generatePdfByViewDataSource(Report report, Collection<Document> documents,
											  ParamsTable params, IUser user) throws Exception;

	String generateExcelByProcedure(Report report, IUser user, ParamsTable params) throws Exception;

    /**
     * Combines the data source type and procedure name with the report, request params and user.
     */
    List<QueryColumnInfo> getCustomColumnsInfos(String dsType, Report report, ParamsTable params, IUser user, String procedureName) throws Exception;

	public List<QueryColumnInfo> getFormColumnsInfos(String formId) throws Exception;

	public String generateDynamicReportByProcedure(Report report, IUser user, ParamsTable params) throws Exception;
}
