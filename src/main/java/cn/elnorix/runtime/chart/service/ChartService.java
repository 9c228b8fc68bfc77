package cn.elnorix.runtime.chart.service;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.chart.Chart;
import cn.elnorix.runtime.common.service.RunTimeFileService;
import cn.elnorix.runtime.dynaform.document.model.IDocument;

import java.util.Collection;

/**
 * Chart operations used at runtime, on top of the shared file-service contract for Chart.
 */
public interface ChartService extends RunTimeFileService<Chart> {
	
	/**
	 * 根据 application id 和 formId 和 viewName 查找
	 *
	 * @param applicationid
	 * @param formId
	 * @param viewName  视图名称
	 * @param chartType
	 * @return String
	 * @throws Exception 抛出异常
	 */
	public String getAllChart(String applicationid, String formId, String viewName, String chartType) throws Exception;

	/**
	 * 根据 id 查找
	 *
	 * @param did
	 * @return String
	 * @throws Exception 抛出异常
	 */
	public String getChart(String did) throws Exception;

	/**
	 * 根据 application id 查找
	 *
	 * @param applicationid
	 * @return Collection
	 * @throws Exception 抛出异常
	 */
	public Collection<Chart> getChartByApplication(String applicationid) throws Exception;


	/**
	 * 查询出详细信息
	 *
	 * @param id Chart id
	 * @throws Exception 抛出异常
	 */
	public Chart doView(String id) throws Exception;
	
	/***
	 * 生成echarts图形的option
	 */
	public Object buildEChartOption(Chart chart, ParamsTable paramsTable, IUser user, IDocument doc) throws Exception;

	/**
	 * 新增
	 *
	 * @param vo ValueObject
	 * @throws Exception 抛出异常
	 */
	public void doCreate(Chart vo) throws Exception;


	/**
	 * 更新
	 *
	 * @param vo ValueObject
	 * @throws Exception 抛出异常
	 */
	public void doUpdate(Chart vo) throws Exception;

	/**
	 * 删除
	 *
	 * @param vo ValueObject
	 * @throws Exception 抛出异常
	 */
	@Deprecated
	public void doRemove(Chart vo) throws Exception;

	/**
	 * Removal by id only; the Chart-object overload above is deprecated.
	 */
	public void doRemove(String id) throws Exception;


}
