/*
 * Turns a stored Report definition into a PDF, HTML or Excel file under /uploads/reports and
 * returns that file's web path. A SCRIPT template is evaluated by a script runner that must return
 * a JasperReportBuilder, which then gets a data source chosen by the report's data source type. A
 * JRXML template is read from disk and either wrapped in the shared Templates styling with the
 * report's columns and rows, or used as designed with a live database connection and sub-report
 * rows passed as parameters. The three export methods share the same steps: resolve the output
 * path, look up the database data source, load sub-report data, then branch on template type. Any
 * template type other than SCRIPT or JRXML writes no file but still returns the path.
 */
package cn.elnorix.report.engine;

import cn.elnorix.common.Environment;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.common.model.report.Report;
import cn.elnorix.common.model.view.AbstractView;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.designtime.datasource.service.DataSourceDesignTimeService;
import cn.elnorix.designtime.form.service.FormDesignTimeService;
import cn.elnorix.designtime.report.service.ReportDesignTimeService;
import cn.elnorix.designtime.report.service.ReportDesignTimeServiceImpl;
import cn.elnorix.designtime.view.service.ViewDesignTimeService;
import cn.elnorix.report.examples.Templates;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.runtime.report.model.DRDataSource;
import cn.elnorix.runtime.report.model.JRBeanCollectionDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.jasper.builder.export.AbstractJasperExporterBuilder;
import net.sf.dynamicreports.jasper.builder.export.JasperHtmlExporterBuilder;
import net.sf.dynamicreports.jasper.builder.export.JasperPdfExporterBuilder;
import net.sf.dynamicreports.jasper.builder.export.JasperXlsExporterBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.QueryBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.exception.DRException;
import net.sf.jasperreports.engine.JRDataSource;

import org.apache.commons.lang.StringUtils;

public class ReportEngine {
	
	/**
	 * Shared instance, created on the first getInstance call and returned on every later call.
	 */
	private static ReportEngine INSTANCE;
	
	public static ReportEngine getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ReportEngine();
		}
		return INSTANCE;
	}
	
	private JRDataSource createViewDataSource(Report report, ParamsTable params, IUser user) throws Exception {
		return null;
	}
	/**
	 * Runs the report's data source script and turns its String result into a DynamicReports query
	 * tagged "sql". A blank script gives null; any non-String result, null included, throws.
	 */
	private QueryBuilder createSqlDataSource(Report report, ParamsTable params, IUser user) throws Exception{
		if (!StringUtil.isBlank(report.getDataSourceSqlScript())) {
			IRunner runner = JavaScriptFactory.getInstance(
					 user.getSessionid(), report.getApplicationid());
			// No search-form document is bound here, unlike the template script run in build, so
			// this script sees only params and user.
			runner.initBSFManager(null, params, user, new ArrayList());
			Object result = runner.run(report, "Report["
					+ report.getName() + "]-" + report.getId(), report
					.getDataSourceSqlScript());
			if (result instanceof String) {
				String sql = (String) result;
				// The script's text is used verbatim as the query; build runs it against the
				// connection it opened from the report's connect data source.
				return DynamicReports.query(sql, "sql");
			}else{
				throw new Exception("Report["
						+ report.getName() + "]脚本运算结果不合法，请返回字符串！");
			}
		}
		return null;
	}
	/**
	 * Runs the report's data source script and expects a JRDataSource back. A blank script gives
	 * null; any other result throws.
	 */
	private JRDataSource createCustomDataSource(Report report, ParamsTable params, IUser user) throws Exception{
		JRDataSource dataSource = null;
		if (!StringUtil.isBlank(report.getDataSourceSqlScript())) {
			IRunner runner = JavaScriptFactory.getInstance(
					 user.getSessionid(), report.getApplicationid());
			// Bound the same way as in createSqlDataSource, with no document, so the custom script
			// builds its rows from params and user alone.
			runner.initBSFManager(null, params, user, new ArrayList());
			Object result = runner.run(report, "Report["
					+ report.getName() + "]-" + report.getId(), report
					.getDataSourceSqlScript());
			if (result instanceof JRDataSource) {
				dataSource =  (JRDataSource) result;
			}else{
				throw new Exception("Report["
						+ report.getName() + "]脚本运算结果不合法，请返回字符串！");
			}
		}
		return dataSource;
	}
	
	
	/**
	 * Only reports with template type "SCRIPT" and a script template get a builder here; any other
	 * report returns null.
	 * The script must evaluate to a JasperReportBuilder, otherwise an exception is thrown,
	 * including when the script returns null.
	 */
	public JasperReportBuilder build(Report report, ParamsTable params, IUser user) throws Exception {
		JasperReportBuilder builder = null;

		if ("SCRIPT".equals(report.getTemplateType())) {
			if (!StringUtil.isBlank(report.getScriptTemplate())) {
				JavaScriptFactory.clear();
				Document doc = null;
				// Calls equals on getDataSourceType, so a report with a null data source type
				// throws NullPointerException here, before any script runs. A search-form document
				// is built only when isPrint is 0; for a view it comes from the view's own search
				// form, for SQL from the separately configured search form id.
				if(report.getDataSourceType().equals("DATASOURCE_TYPE_VIEW") && report.getIsPrint() == 0){
					String viewId = report.getViewId();
					ViewDesignTimeService viewProcess = DesignTimeServiceManager.viewDesignTimeService() ;
					AbstractView view = viewProcess.doView(viewId);
					Form searchForm = view.getSearchForm();
					if(searchForm != null){
						doc = searchForm.createDocument(params, user);
					}
				}else if(report.getDataSourceType().equals("DATASOURCE_TYPE_SQL") && report.getIsPrint() == 0){
					String searchFormId =  report.getDataSourceSearchForm() ;
					if(!StringUtils.isBlank(searchFormId)){
						FormDesignTimeService fs = DesignTimeServiceManager.formDesignTimeService() ;
						Form searchForm = fs.doView(searchFormId);
						if(searchForm != null){
							doc = searchForm.createDocument(params, user);
						}
					}	
				}
				// doc stays null when no search form applies, for example when isPrint is 1 or the
				// view has no search form; the script then runs without a bound document.
				IRunner runner = JavaScriptFactory.getInstance(
						 user.getSessionid(), report.getApplicationid());
				runner.initBSFManager(doc, params, user, new ArrayList());
				Object result = runner.run(report, "Report["
						+ report.getName() + "]-" + report.getId(), report
						.getScriptTemplate());
				// Only a JasperReportBuilder is accepted; a script that returns a String, a data
				// source or nothing reaches the exception below.
				if (result instanceof JasperReportBuilder) {
					builder = (JasperReportBuilder) result;
					// Each branch replaces the data source only when its script or view id is set,
					// so an unknown type or a blank script keeps whatever data source the template
					// script gave the builder.
					if("DATASOURCE_TYPE_VIEW".equals(report.getDataSourceType())){
						if (!StringUtil.isBlank(report.getDataSourceView())) {
							JRDataSource jrds = createViewDataSource(report, params, user);
							builder.setDataSource(jrds);
						}
					}else if("DATASOURCE_TYPE_SQL".equals(report.getDataSourceType())){
						if(!StringUtil.isBlank(report.getDataSourceSqlScript())){	
							// The connection is opened here and handed to the builder; it is not
							// closed in build, so each export method closes it through
							// builder.getConnection once the file is written.
							String id = report.getDataSourceSqlConnectDs();
							//在此处创建数据连接
							DataSourceDesignTimeService service = DesignTimeServiceManager.dataSourceDesignTimeService();
							DataSource ds = service.findById(id);
							Connection connection = ds.getConnection();
							QueryBuilder query=createSqlDataSource(report, params, user);
							builder.setDataSource(query,connection);
						}
					}else if("DATASOURCE_TYPE_CUSTOM".equals(report.getDataSourceType())){
						if (!StringUtil.isBlank(report.getDataSourceSqlScript())) {
							JRDataSource jrds = createCustomDataSource(report, params, user);
							builder.setDataSource(jrds);
						}
					}
				}else{
					throw new Exception("Report["
							+ report.getName() + "]脚本运算结果不合法，请返回字符串！");
				}
			}
		}
		return builder;
	}

	/**
	 * 输出PDF
	 */
	public String exportPdf(Report report, ParamsTable params, IUser user)
			throws DRException, Exception {

		Environment env = Environment.getInstance();
		// The file is named after the report name, e.g. a report named Sales writes
		// /uploads/reports/Sales.pdf, so reports sharing a name write to the same file.
		String path = "/uploads/reports/" + report.getName() + ".pdf";
		String realPath = env.getRealPath(path);
		// Creates /uploads/reports and any missing parents so the exporter can open the output
		// file.
		new File(realPath).getParentFile().mkdirs();
		DataSource dataSource = getDataSource(report);
		ReportDesignTimeService reportService = new ReportDesignTimeServiceImpl();
		
		//获取子报表信息
		DRDataSource subDrDataSource = null;
		// The whole sub-report id is passed as one id here; only exportHtml splits a
		// comma-separated list.
		if(!StringUtil.isBlank(report.getSubReportId())){
			Report subReport=reportService.doView(report.getSubReportId());
			subDrDataSource = subReport.getDRDataSource();
		}		
		
		if ("SCRIPT".equals(report.getTemplateType())) {
			// The exporter is only bound to the output path; nothing is written until export is
			// called on a builder.
			JasperPdfExporterBuilder exporterBuilder = DynamicReports.export
					.pdfExporter(realPath);
			JasperReportBuilder builder = build(report, params, user);
			// A blank script template builds nothing: null is returned and no file is written.
			if (builder == null) {
				return null;
			}
			// Closes the connection that build opened for an SQL data source once the file is written.
			try (Connection connection = builder.getConnection()) {
				builder.export(exporterBuilder);
			}
		} else if ("JRXML".equals(report.getTemplateType())) {

			JasperPdfExporterBuilder exporterBuilder = DynamicReports.export
					.pdfExporter(realPath);
			String jrxmlFilePath = report.getJrxmlFilePath();
			String isDefaultStyle = report.getIsDefaultStyle();
			DRDataSource drDataSource = report.getDRDataSource();
			List<ColumnBuilder> reportColumnInfos = report
					.getReportColumnInfos();
			// Without a design file path or a style flag there is nothing to render, so null is
			// returned and no file is written.
			if (jrxmlFilePath == null || isDefaultStyle == null) {
				return null;
			}
			String jrxmlFileRealPath = env.getRealPath(jrxmlFilePath);
			File jrxmlFile = new File(jrxmlFileRealPath);
			InputStream jrxmlInputStream = new FileInputStream(jrxmlFile);
			// Only the exact value "1" selects the default style; any other non-null value sends
			// the design through exportDesign as is.
			if (isDefaultStyle.equals("1")) {
				JasperReportBuilder jasperReport = DynamicReports.report();
				// Applies the shared report template styles on top of the jrxml design and adds a
				// title component built from the report name.
				jasperReport.setTemplate(Templates.reportTemplate).setTemplateDesign(
						jrxmlInputStream).title(
						Templates.createTitleComponent(report.getName()));
				// Columns and rows are added only when the report supplies them; a null list or
				// data source leaves the design's own settings in place.
				if(reportColumnInfos!=null){
				jasperReport.columns(reportColumnInfos
						.toArray(new ColumnBuilder[reportColumnInfos.size()]));
				}
				if(drDataSource!=null){
				jasperReport.setDataSource(drDataSource);
				}
				jasperReport.export(exporterBuilder);
			} else {
				exportDesign(jrxmlInputStream, drDataSource, subDrDataSource, dataSource, exporterBuilder);
			}
		}
		return path;
	}

	/**
	 * 输出HTML
	 */
	public String exportHtml(Report report, ParamsTable params, IUser user)
			throws DRException, Exception {
		// Unlike the PDF and Excel exports, the HTML file is named by report id, e.g. id 42 gives
		// /uploads/reports/42.html, and the real path is built from the folder plus
		// File.separator.
		String path = "/uploads/reports/" + report.getId() + ".html";

		Environment env = Environment.getInstance();
		String realPath = env.getRealPath("/uploads/reports");
		File folder = new File(realPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		realPath = realPath + File.separator + report.getId() + ".html";

		DataSource dataSource = getDataSource(report);
		ReportDesignTimeService reportService = new ReportDesignTimeServiceImpl();

		// 获取子报表信息
		List<Report> subReports = new ArrayList<Report>();
		String subReportId = report.getSubReportId();
		if (!StringUtil.isBlank(subReportId)) {
			// A comma in the id means several sub-reports: "a,b" loads a and b in that order, and
			// "a," loads only a because String.split drops trailing empty strings.
			if (subReportId.indexOf(",") == -1) {
				Report subReport = reportService.doView(subReportId);
				subReports.add(subReport);
			} else {
				String[] subReportIds = subReportId.split(",");
				for (int i = 0; i < subReportIds.length; i++) {
					Report subReport = reportService.doView(subReportIds[i]);
					subReports.add(subReport);
				}
			}
		}

		/* 设置单据打印样式 */
		String htmlHeader = "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n"
				+ "<tr><td width=\"50%\" style=\"background:#eee;\">&nbsp;</td><td align=\"center\">\n";
		String htmlFooter = "<td width=\"50%\" style=\"background:#eee;\">&nbsp;</td></tr>";

		if ("SCRIPT".equals(report.getTemplateType())) {
			JasperHtmlExporterBuilder exporterBuilder = DynamicReports.export
					.htmlExporter(realPath);
			JasperReportBuilder builder = build(report, params, user);
			// A blank script template builds nothing: null is returned and no file is written.
			if (builder == null) {
				return null;
			}
			// Closes the connection that build opened for an SQL data source once the file is written.
			try (Connection connection = builder.getConnection()) {
				builder.export(exporterBuilder);
			}
		} else if ("JRXML".equals(report.getTemplateType())) {
			// 设置单据打印样式
			JasperHtmlExporterBuilder exporterBuilder = DynamicReports.export
					.htmlExporter(realPath).setHtmlHeader(htmlHeader).setHtmlFooter(htmlFooter);
			String jrxmlFilePath = report.getJrxmlFilePath();
			String isDefaultStyle = report.getIsDefaultStyle();
			DRDataSource drDataSource = report.getDRDataSource();
			List<ColumnBuilder> reportColumnInfos = report
					.getReportColumnInfos();
			if (jrxmlFilePath == null || isDefaultStyle == null) {
				return null;
			}
			String jrxmlFileRealPath = env.getRealPath(jrxmlFilePath);
			File jrxmlFile = new File(jrxmlFileRealPath);
			InputStream jrxmlInputStream = new FileInputStream(jrxmlFile);
			if (isDefaultStyle.equals("1")) {
				JasperReportBuilder jasperReport = DynamicReports.report();
				jasperReport.setTemplate(Templates.reportTemplate).setTemplateDesign(
						jrxmlInputStream).title(
						Templates.createTitleComponent(report.getName()));
				if(reportColumnInfos!=null){
				jasperReport.columns(reportColumnInfos
						.toArray(new ColumnBuilder[reportColumnInfos.size()]));
				}
				if(drDataSource!=null){
				jasperReport.setDataSource(drDataSource);
				}
				jasperReport.export(exporterBuilder);
			} else {
				// Without the default style the jrxml design is used as is, with REPORT_CONNECTION
				// set so it can run its own queries; the connection is closed once the file is written.
				JasperReportBuilder jasperReport = DynamicReports.report();
				// Both REPORT_CONNECTION and the sub-report data are set inside the try, so the
				// connection stays open for the whole export and is closed right after it.
				try (Connection connection = dataSource.getConnection()) {
					jasperReport.setTemplateDesign(jrxmlInputStream).setDataSource(
							drDataSource).setParameter("REPORT_CONNECTION",
							connection);
					if (!subReports.isEmpty()) {
						for (Report rt : subReports) {
							DRDataSource subDrDataSource = rt
									.getDRDataSource();
							// Each sub-report gets its own parameter named REPORT_DATA plus its
							// id, e.g. id 42 gives REPORT_DATA42, declared with a type so the
							// design can reference it; its value is null when that sub-report has
							// no DRDataSource.
							jasperReport.addParameter(
									"REPORT_DATA" + rt.getId(),
									JRBeanCollectionDataSource.class).setParameter(
									"REPORT_DATA" + rt.getId(),
									subDrDataSource == null ? null
											: new JRBeanCollectionDataSource(
													subDrDataSource.getValues(), false));
						}
					}
					jasperReport.export(exporterBuilder);
				}

			}
		}
		return path;
	}

	/**
	 * 输出Excel
	 */
	public String exportExcel(Report report, ParamsTable params, IUser user)
			throws DRException, Exception {
		Environment env = Environment.getInstance();
		// Named after the report name like the PDF, e.g. Sales gives /uploads/reports/Sales.xls.
		String path = "/uploads/reports/" + report.getName() + ".xls";
		String realPath = env.getRealPath(path);
		new File(realPath).getParentFile().mkdirs();
		DataSource dataSource = getDataSource(report);
		ReportDesignTimeService reportService = new ReportDesignTimeServiceImpl();
		
		//获取子报表信息
		
		DRDataSource subDrDataSource = null;
		if(!StringUtil.isBlank(report.getSubReportId())){
			Report subReport=reportService.doView(report.getSubReportId());
			subDrDataSource = subReport.getDRDataSource();
		}
		
		if ("SCRIPT".equals(report.getTemplateType())) {
			// Removes empty space between rows and columns and turns off the white page
			// background, so the sheet holds just the report cells without page padding.
			JasperXlsExporterBuilder exporterBuilder = DynamicReports.export
					.xlsExporter(realPath).setRemoveEmptySpaceBetweenRows(true)
					.setRemoveEmptySpaceBetweenColumns(true)
					.setWhitePageBackground(false);
			JasperReportBuilder builder = build(report, params, user);
			// A blank script template builds nothing: null is returned and no file is written.
			if (builder == null) {
				return null;
			}
			// Closes the connection that build opened for an SQL data source once the file is written.
			try (Connection connection = builder.getConnection()) {
				builder.export(exporterBuilder);
			}
		} else if ("JRXML".equals(report.getTemplateType())) {

			// Same exporter settings as the SCRIPT branch, built again here because each branch
			// creates its own exporter.
			JasperXlsExporterBuilder exporterBuilder = DynamicReports.export
					.xlsExporter(realPath).setRemoveEmptySpaceBetweenRows(true)
					.setRemoveEmptySpaceBetweenColumns(true)
					.setWhitePageBackground(false);
			String jrxmlFilePath = report.getJrxmlFilePath();
			String isDefaultStyle = report.getIsDefaultStyle();
			DRDataSource drDataSource = report.getDRDataSource();
			List<ColumnBuilder> reportColumnInfos = report
					.getReportColumnInfos();
			if (jrxmlFilePath == null || isDefaultStyle == null) {
				return null;
			}
			String jrxmlFileRealPath = env.getRealPath(jrxmlFilePath);
			File jrxmlFile = new File(jrxmlFileRealPath);
			InputStream jrxmlInputStream = new FileInputStream(jrxmlFile);
			// Same default-style rule as exportPdf: only "1" selects Templates styling, anything
			// else goes through exportDesign.
			if (isDefaultStyle.equals("1")) {
				JasperReportBuilder jasperReport = DynamicReports.report();
				jasperReport.setTemplate(Templates.reportTemplate).setTemplateDesign(
						jrxmlInputStream).title(
						Templates.createTitleComponent(report.getName()));
				if(reportColumnInfos!=null){
				jasperReport.columns(reportColumnInfos
						.toArray(new ColumnBuilder[reportColumnInfos.size()]));
				}
				if(drDataSource!=null){
				jasperReport.setDataSource(drDataSource);
				}
				jasperReport.export(exporterBuilder);
			} else {
				// exportDesign opens the connection from the data source found by getDataSource,
				// unlike the SCRIPT branch, which uses the connection opened in build.
				exportDesign(jrxmlInputStream, drDataSource, subDrDataSource, dataSource, exporterBuilder);
			}
		}
		return path;
	}

	/**
	 * Without the default style the jrxml design is used as is. REPORT_CONNECTION lets
	 * it run its own queries, and REPORT_DATA carries the sub-report rows, or null
	 * when there is no sub-report. The connection is closed once the file is written.
	 */
	private void exportDesign(InputStream jrxmlInputStream, DRDataSource drDataSource, DRDataSource subDrDataSource,
			DataSource dataSource, AbstractJasperExporterBuilder<?, ?> exporterBuilder) throws Exception {
		// Opened by try-with-resources, so the connection is closed after export even if export
		// throws.
		try (Connection connection = dataSource.getConnection()) {
			DynamicReports.report()
					.setTemplateDesign(jrxmlInputStream)
					.setDataSource(drDataSource)
					.setParameter("REPORT_CONNECTION",
							connection)
					.addParameter("REPORT_DATA",
							JRBeanCollectionDataSource.class)
					.setParameter(
							"REPORT_DATA",
							subDrDataSource == null ? null
									: new JRBeanCollectionDataSource(
											subDrDataSource.getValues(), false))
					.export(exporterBuilder);
		}
	}

	/**
	 * Finds the database data source for a report: either the application's default data source,
	 * or one looked up by name within the report's application.
	 */
	private DataSource getDataSource(Report report) throws Exception {
		String applicationId = report.getApplicationid();
		ApplicationDesignTimeService appService = DesignTimeServiceManager
				.applicationDesignTimeService();
		Application application = appService
				.findById(applicationId);
		DataSourceDesignTimeService dataSourceService = DesignTimeServiceManager
				.dataSourceDesignTimeService();
		DataSource dataSource = null;
		// View reports and any report with isPrint 1 use the application's default data source;
		// for example an SQL report with isPrint 0 is looked up by its data source name instead.
		if (report.getDataSourceType().equals("DATASOURCE_TYPE_VIEW") || report.getIsPrint() == 1) {
			dataSource = dataSourceService.findById(application
					.getDatasourceId());
		} else {
			// The lookup is scoped to the application id, so the same data source name can point
			// to different data sources in different applications.
			dataSource = dataSourceService.getDataSourceByName(report
					.getDataSourceName(), applicationId);
		}
		return dataSource;
	}

}
