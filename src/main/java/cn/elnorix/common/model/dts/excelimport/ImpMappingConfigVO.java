/*
 * Excel import mapping that names a target form and an optional sheet, plus a map from column
 * header to form field name.
 */
package cn.elnorix.common.model.dts.excelimport;

import cn.elnorix.common.model.ValueObject;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Excel 导入映射配置, 工作空间 impmappingconfig/&lt;id&gt;.json:
 * 工作表 sheetName(空时为第一个)的各列(按表头)填入表单 formId 的哪个字段(mappings: 表头 -> 字段名)
 */
@Getter
@Setter
public class ImpMappingConfigVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String name;

    private String formId;

    private String sheetName;

    /**
     * A LinkedHashMap keeps headers in the order they were added.
     */
    private Map<String, String> mappings = new LinkedHashMap<>();
}
