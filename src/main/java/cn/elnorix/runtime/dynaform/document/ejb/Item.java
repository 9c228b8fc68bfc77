/*
 * Serializable holder for one document field: its name, its column type and a value kept as
 * Object, so numbers, timestamps and strings share one type.
 */
package cn.elnorix.runtime.dynaform.document.ejb;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档的一个字段值; type 为列类型(VARCHAR, TEXT, NUMBER, DATE)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String type;

    private Object value;
}
