/*
 * Abstract base for users that adds a display name and a login name to ValueObject's fields.
 */
package cn.elnorix.authtime.user.model;

import cn.elnorix.common.model.ValueObject;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户的基类
 */
@Getter
@Setter
public abstract class BaseUser extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String name;

    private String loginno;
}
