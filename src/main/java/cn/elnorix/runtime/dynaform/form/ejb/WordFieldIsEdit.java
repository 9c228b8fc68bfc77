/*
 * Stored per document id in WordEditEnv's map; WordFieldRunTimeService replaces it on each
 * confirmation, and its field-wise Lombok equality governs conditional removal.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 正在编辑某个 word 文档的用户及其最后一次确认编辑的时间
 */
@Data
@AllArgsConstructor
public class WordFieldIsEdit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String userName;

    private Date editTime;
}
