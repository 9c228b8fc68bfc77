package cn.elnorix.common.model.report;

import lombok.Data;

/**
 * 报表列: 字段名, 标题, 数据类型(如 string、integer、java.math.BigDecimal)
 */
@Data
public class QueryColumnInfo {

    private String name;

    private String label;

    private String type;
}
