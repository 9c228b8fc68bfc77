/*
 * Lombok bean carrying one department between the rest interface and AbstractDepartmentDAO,
 * mirroring T_DEPARTMENT.
 */
package cn.elnorix.runtime.rest.department.model;

import lombok.Data;

/**
 * rest 接口的部门
 */
@Data
public class Department {

    private String id;

    private String name;

    private String code;

    /** 上级部门id */
    private String superiorId;

    private String domainId;

    private int orderByNo;
}
