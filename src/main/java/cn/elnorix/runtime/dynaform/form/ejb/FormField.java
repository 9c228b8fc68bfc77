package cn.elnorix.runtime.dynaform.form.ejb;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.util.StringUtil;

import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单字段. fieldtype 为列类型: VARCHAR(默认), TEXT, NUMBER, DATE.
 * validateScript 返回非空字符串时校验不通过, 该字符串即提示; valueScript 计算字段值.
 * 按钮字段在 JSON 中带 "@type":"cn.elnorix.runtime.dynaform.form.ejb.ButtonField".
 */
@JSONType(seeAlso = ButtonField.class)
@Getter
@Setter
public class FormField implements RunnableMeta, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String label;

    private String fieldtype = "VARCHAR";

    private boolean required;

    private String validateScript;

    private String valueScript;

    /**
     * 是否对应表中的一列(按钮等不对应)
     */
    public boolean isDataField() {
        return true;
    }

    /**
     * 显示名: 标签, 没有时为字段名
     */
    public String labelOrName() {
        return StringUtil.isBlank(label) ? name : label;
    }
}
