/*
 * Pairs the name of a field that failed a check with its error text.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字段校验不通过的信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidateMessage {

    private String fieldname;

    private String errmessage;
}
