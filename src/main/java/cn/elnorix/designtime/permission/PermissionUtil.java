package cn.elnorix.designtime.permission;

import cn.elnorix.common.Environment;
import cn.elnorix.common.model.permission.Permission;
import cn.elnorix.common.model.role.Role;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 角色的菜单权限
 */
public class PermissionUtil {

    public static Permission createPermissionResource(String roleId, String resourceId) {
        Permission permission = new Permission();
        permission.setId(UUID.randomUUID().toString());
        permission.setRoleId(roleId);
        permission.setResourceId(resourceId);
        return permission;
    }

    /**
     * 去掉角色在这些资源上的权限
     */
    public static void removeAuth(List<String> resourceIds, Role role) {
        role.getPermissions().removeIf(p -> resourceIds.contains(p.getResourceId()));
    }

    /**
     * 把属于该角色的权限加到角色上(同一资源只保留一个)
     */
    public static void pushAuth(List<Permission> permissions, Role role) {
        for (Permission permission : permissions) {
            if (role.getId().equals(permission.getRoleId()) && role.getPermissions().stream()
                    .noneMatch(p -> p.getResourceId().equals(permission.getResourceId()))) {
                permission.setApplicationid(role.getApplicationid());
                role.getPermissions().add(permission);
            }
        }
    }

    /**
     * 从工作空间的角色加载权限表: 角色 id → 资源 id
     */
    public static void initPermissionMap() {
        for (Role role : DesignTimeServiceManager.roleDesignTimeService().list("", null)) {
            Set<String> resourceIds = new HashSet<>();
            role.getPermissions().forEach(p -> resourceIds.add(p.getResourceId()));
            Environment.getPermissionMap().put(role.getId(), resourceIds);
        }
    }
}
