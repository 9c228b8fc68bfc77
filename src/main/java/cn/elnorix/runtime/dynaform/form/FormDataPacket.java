/*
 * Groups, for one print request, the form, the document filled from it and the printable field
 * entries. Values are set only through the constructor, because no setters are generated.
 */
package cn.elnorix.runtime.dynaform.form;

import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.form.ejb.Form;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 打印用的数据包: 表单、文档与可打印字段(name, label, value)
 */
@Getter
@AllArgsConstructor
public class FormDataPacket {

    private Form form;

    private Document document;

    private List<Map<String, Object>> fields;
}
