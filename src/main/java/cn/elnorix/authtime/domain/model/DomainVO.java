/*
 * Enterprise domain with a name, an enabled status defaulting to 1 and a last-modified time; its
 * id comes from ValueObject.
 */
package cn.elnorix.authtime.domain.model;

import cn.elnorix.common.model.ValueObject;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业域
 */
@Getter
@Setter
public class DomainVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String name;

    /** 1: 启用, 0: 停用 */
    private int status = 1;

    private Date lastModifyTime;
}
