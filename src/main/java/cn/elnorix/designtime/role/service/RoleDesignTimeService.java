package cn.elnorix.designtime.role.service;

import cn.elnorix.common.model.role.Role;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class RoleDesignTimeService extends DesignTimeService<Role> {

    public RoleDesignTimeService() {
        super("role", Role.class);
    }

    public Role findByRoleNo(String roleNo, String applicationId) {
        return findInApplication("roleNo", roleNo, applicationId);
    }
}
