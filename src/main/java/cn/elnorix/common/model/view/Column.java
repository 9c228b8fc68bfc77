/*
 * Serializable view column that ties a header name to the form field it shows.
 */
package cn.elnorix.common.model.view;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 视图的列: name 为列名(表头), fieldName 为所显示的表单字段
 */
@Getter
@Setter
public class Column implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String fieldName;
}
