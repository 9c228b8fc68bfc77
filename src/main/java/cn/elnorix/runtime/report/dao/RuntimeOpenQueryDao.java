package cn.elnorix.runtime.report.dao;

import cn.elnorix.common.exception.CommonException;
import cn.elnorix.common.model.report.QueryColumnInfo;
import cn.elnorix.common.model.report.Report;

import java.util.List;

/**
 * 运行时开放报表
 */
public interface RuntimeOpenQueryDao {
	/**
	 * 获取返回的结果字段集合
	 * @param dsType
	 * @param sql
	 * @return
	 * @throws CommonException
	 */
	public List<QueryColumnInfo> getQueryColumnInfos(String dsType, String url, String  userName, String userPwd, String sql)
			throws CommonException;

	public List<QueryColumnInfo> getProcedureColumnsInfos(String dsType, String url, String  userName, String userPwd, String procedureName)
			throws Exception;

	/**
	 * 生成动态报表数据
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
	 * 生成存储过程动态报表数据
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
