/*
 * Abstract serializable base that gives every subclass an id, a domain id and an application id
 * through generated getters and setters.
 */
package cn.elnorix.common.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 所有持久化对象的基类
 */
@Getter
@Setter
public abstract class ValueObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String domainid;

    private String applicationid;
}
