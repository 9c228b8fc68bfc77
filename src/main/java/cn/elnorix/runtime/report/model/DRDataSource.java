/*
 * Wraps the DynamicReports data source so each added row is also kept as a map from column name to
 * value, readable through getValues.
 */
package cn.elnorix.runtime.report.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表数据源, 另按列名保存每行的值(供子报表使用)
 */
public class DRDataSource extends net.sf.dynamicreports.report.datasource.DRDataSource {

    private final String[] columns;

    private final List<Map<String, Object>> values = new ArrayList<>();

    public DRDataSource(String... columns) {
        super(columns);
        this.columns = columns;
    }

    @Override
    public void add(Object... values) {
        super.add(values);
        Map<String, Object> row = new HashMap<>();
        // values must hold one entry per column, in the constructor's column order; entries beyond
        // the last column are not copied into the map.
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        this.values.add(row);
    }

    public List<Map<String, Object>> getValues() {
        return values;
    }
}
