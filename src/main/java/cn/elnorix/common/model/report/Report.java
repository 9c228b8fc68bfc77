/*
 * Report definition that holds template, data source and column settings. getReportColumnInfos
 * turns the stored columns into DynamicReports column builders. getDRDataSource returns the preset
 * data if there is any. Otherwise it runs the SQL script, picks a data source by id or by name,
 * executes the SQL and copies every row. A report with no preset data therefore queries the
 * database on every call.
 */
package cn.elnorix.common.model.report;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.runtime.report.model.DRDataSource;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Getter;
import lombok.Setter;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;
import net.sf.dynamicreports.report.exception.DRException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表, 工作空间 report/&lt;id&gt;.json
 */
@Getter
@Setter
public class Report extends ValueObject implements RunnableMeta {

    private String name;

    /** SCRIPT 或 JRXML */
    private String templateType;

    private String scriptTemplate;

    /** DATASOURCE_TYPE_VIEW, DATASOURCE_TYPE_SQL 或 DATASOURCE_TYPE_CUSTOM */
    private String dataSourceType;

    /** 数据源脚本: SQL 类型返回 SQL 字符串, CUSTOM 类型返回 JRDataSource */
    private String dataSourceSqlScript;

    /** SQL 脚本所用数据源 id */
    private String dataSourceSqlConnectDs;

    private String dataSourceSearchForm;

    private String viewId;

    private String dataSourceView;

    /** 子报表 id, 可用逗号分隔 */
    private String subReportId;

    /** 相对程序真实路径的 jrxml 路径 */
    private String jrxmlFilePath;

    /** "1" 使用默认样式 */
    private String isDefaultStyle;

    private int isPrint;

    /** 应用内的数据源名称 */
    private String dataSourceName;

    private List<QueryColumnInfo> columnInfos;

    /** 运行时设置的报表数据 */
    private transient DRDataSource dRDataSource;

    @JSONField(serialize = false)
    public List<ColumnBuilder> getReportColumnInfos() throws DRException {
        if (columnInfos == null) {
            // A missing column list gives null rather than an empty list.
            return null;
        }
        List<ColumnBuilder> list = new ArrayList<>();
        for (QueryColumnInfo info : columnInfos) {
            // A missing type name falls back to string, so a column with a null type becomes a
            // string column.
            DRIDataType<Object, Object> type = DynamicReports.type.detectType(info.getType() == null ? "string" : info.getType());
            list.add(DynamicReports.col.column(info.getLabel(), info.getName(), type));
        }
        return list;
    }

    /**
     * 报表数据: 未设置时每次运行 SQL 脚本得到的查询(数据源取 dataSourceSqlConnectDs, 否则按名称), 每行按列名取值
     */
    @JSONField(serialize = false)
    public DRDataSource getDRDataSource() throws Exception {
        // Preset data always wins. With no preset data and a blank SQL script, the result is null.
        if (dRDataSource != null || StringUtil.isBlank(dataSourceSqlScript)) {
            return dRDataSource;
        }
        // The runner is keyed by the report id where a session id would go, and it is started with
        // no document, empty params and no user.
        IRunner runner = JavaScriptFactory.getInstance(getId(), getApplicationid());
        runner.initBSFManager(null, new ParamsTable(), null, new ArrayList());
        Object sql = runner.run(this, "Report[" + name + "]-" + getId(), dataSourceSqlScript);
        // A blank connect id falls back to finding the data source by dataSourceName within this
        // report's application.
        DataSource ds = StringUtil.isBlank(dataSourceSqlConnectDs)
                ? DesignTimeServiceManager.dataSourceDesignTimeService().getDataSourceByName(dataSourceName, getApplicationid())
                : DesignTimeServiceManager.dataSourceDesignTimeService().findById(dataSourceSqlConnectDs);
        // try-with-resources closes the result set, statement and connection when the block ends,
        // including when it throws.
        try (Connection conn = ds.getConnection();
             PreparedStatement ps = conn.prepareStatement(String.valueOf(sql));
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            // Column labels (aliases) become the field names. JDBC column indices start at 1,
            // hence i + 1.
            String[] columns = new String[md.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = md.getColumnLabel(i + 1);
            }
            DRDataSource data = new DRDataSource(columns);
            while (rs.next()) {
                // Each row is an Object array in the same order as columns, so every value lines
                // up with its field name.
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                data.add(row);
            }
            return data;
        }
    }
}
