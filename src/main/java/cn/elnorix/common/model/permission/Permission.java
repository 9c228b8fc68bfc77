/*
 * Links one role id to one resource id and inherits the id, domain and application fields.
 */
package cn.elnorix.common.model.permission;

import cn.elnorix.common.model.ValueObject;
import lombok.Getter;
import lombok.Setter;

/**
 * 角色对资源(菜单)的权限, 保存在角色的 permissions 中
 */
@Getter
@Setter
public class Permission extends ValueObject {

    private String roleId;

    private String resourceId;
}
