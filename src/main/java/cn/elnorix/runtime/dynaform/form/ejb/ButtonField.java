/*
 * Button form field that is never a data field, so it gets no table column and no document item.
 * It is serialized with its class name so it reads back as this type.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单内的按钮字段, dispatcherUrl 为其脚本
 */
@JSONType(serialzeFeatures = SerializerFeature.WriteClassName)
@Getter
@Setter
public class ButtonField extends FormField {

    private static final long serialVersionUID = 1L;

    private String dispatcherUrl;

    @Override
    public boolean isDataField() {
        return false;
    }
}
