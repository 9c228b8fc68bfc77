/*
 * Role definition with a number, a status, parent and sort ids, and a permissions list that starts
 * empty rather than null.
 */
package cn.elnorix.common.model.role;

import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.model.permission.Permission;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色, 工作空间 role/&lt;id&gt;.json
 */
@Getter
@Setter
public class Role extends ValueObject {

    private String name;

    private String roleNo;

    private int status;

    private String parentId;

    private String sortId;

    private List<Permission> permissions = new ArrayList<>();
}
