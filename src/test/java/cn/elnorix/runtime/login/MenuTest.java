/*
 * Checks the menu list and the role push against a workspace of its own. Before all tests it
 * points workspace.path at an emptied folder and writes three applications, a menu tree for mt-a,
 * public menus and one role; after all tests it restores the earlier property. call posts to an
 * endpoint and returns the data array of the answer. One test checks the order and parents of the
 * flattened list, and the other checks which roles are reused, created or skipped per application
 * and which menus each gets.
 */
package cn.elnorix.runtime.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.elnorix.common.Environment;
import cn.elnorix.common.model.role.Role;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/** 菜单列表与角色推送, 工作空间中手写两个应用(另一个类型 2)、多级菜单、一个公共菜单和一个已有角色 */
@SpringBootTest
@AutoConfigureMockMvc
public class MenuTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Value of workspace.path before this class, or null when it was unset.
     */
    private static String previous;

    public static void write(String kind, String json) throws Exception {
        File dir = new File(Environment.getInstance().getWorkspaceRootPath(), kind);
        dir.mkdirs();
        Files.write(new File(dir, JSON.parseObject(json).getString("id") + ".json").toPath(), json.getBytes("UTF-8"));
    }

    static void menu(String id, String app, String superior, int orderno, String permissionType) throws Exception {
        // A null superior or permissionType is written as an unquoted null. For example,
        // menu("mt-a21", "mt-a", "mt-a2", 1, null) gives
        // superior:'mt-a2',orderno:1,permissionType:null.
        write("resource", String.format("{id:'%s',applicationid:'%s',name:'N-%s',type:'menu',superior:%s,orderno:%d,permissionType:%s}",
                id, app, id, superior == null ? null : "'" + superior + "'", orderno, permissionType == null ? null : "'" + permissionType + "'"));
    }

    /** 单独的工作空间: 菜单列表列出工作空间中所有的应用 */
    @BeforeAll
    static void workspace() throws Exception {
        File ws = new File("target/test-workspace-menu");
        // Deleted first so that the menu list, which covers all applications in the workspace,
        // sees only those written here.
        FileSystemUtils.deleteRecursively(ws);
        previous = System.setProperty("workspace.path", ws.getAbsolutePath());
        write("application", "{id:'mt-a',name:'MT A',type:1}");
        write("application", "{id:'mt-b',name:'MT B',type:1}");
        // mt-c has type 2, unlike the other two.
        write("application", "{id:'mt-c',name:'MT C',type:2}");
        menu("mt-a1", "mt-a", null, 2, null);
        menu("mt-a2", "mt-a", null, 1, null);
        menu("mt-a21", "mt-a", "mt-a2", 1, null);
        menu("mt-a211", "mt-a", "mt-a21", 1, null);
        menu("mt-a22", "mt-a", "mt-a2", 2, "public");
        menu("mt-b1", "mt-b", null, 1, "public");
        menu("mt-c1", "mt-c", null, 1, "public");
        // The existing role MTR in mt-a grants only mt-a1.
        write("role", "{id:'mt-role',applicationid:'mt-a',name:'Old',roleNo:'MTR',status:1,"
                + "permissions:[{id:'p1',roleId:'mt-role',resourceId:'mt-a1'}]}");
    }

    @AfterAll
    static void restore() {
        if (previous == null) {
            System.clearProperty("workspace.path");
        } else {
            System.setProperty("workspace.path", previous);
        }
    }

    private JSONArray call(String path, String... params) throws Exception {
        var req = post(path);
        // params come as name, value pairs; an odd count makes params[i + 1] run past the end.
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        String body = mvc.perform(req).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body).getJSONArray("data");
    }

    @Test
    void menuListGivesEachApplicationThenItsMenuTree() throws Exception {
        JSONArray list = call("/api/runtime/login/getMenuList");
        List<String> ids = list.stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
        // Each application comes before its menus, and menus follow depth-first by orderno, so
        // mt-a2 (orderno 1) with its subtree comes before mt-a1 (orderno 2).
        assertEquals(List.of("mt-a", "mt-a2", "mt-a21", "mt-a211", "mt-a22", "mt-a1", "mt-b", "mt-b1", "mt-c", "mt-c1"), ids);
        // Top-level menus take the application id as parentId, and nested ones take their
        // superior.
        assertEquals("mt-a", list.getJSONObject(1).getString("parentId"));
        assertEquals("mt-a21", list.getJSONObject(3).getString("parentId"));
    }

    @Test
    void policeRolesReuseOrCreateTheRoleAndPushPublicAndGivenMenus() throws Exception {
        // A menu id used as a parameter name with value 1 marks that menu as given; roleNo and
        // roleName name the role to push.
        JSONArray roleIds = call("/api/runtime/login/getPoliceRoles", "roleNo", "MTR", "roleName", "Police", "mt-a21", "1");
        Role roleA = DesignTimeServiceManager.roleDesignTimeService().findByRoleNo("MTR", "mt-a");
        Role roleB = DesignTimeServiceManager.roleDesignTimeService().findByRoleNo("MTR", "mt-b");
        // In mt-a the existing role is reused by id and its permissions are replaced: mt-a1 is
        // dropped, while the given mt-a21 and the public mt-a22 remain.
        assertEquals("mt-role", roleA.getId());
        assertEquals(List.of("mt-a21", "mt-a22"), resources(roleA));
        // mt-b had no MTR role, so a new one named Police is created holding its public menu.
        // mt-c, of type 2, gets none.
        assertEquals("Police", roleB.getName());
        assertEquals(List.of("mt-b1"), resources(roleB));
        assertEquals(null, DesignTimeServiceManager.roleDesignTimeService().findByRoleNo("MTR", "mt-c"));
        // The returned ids include the newly created role.
        assertNotEquals(-1, roleIds.indexOf(roleB.getId()));
        // The in-memory permission map for mt-role reflects the new permissions as well.
        assertEquals(List.of("mt-a21", "mt-a22"), new ArrayList<>(Environment.getPermissionMap().get("mt-role")).stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Returns the sorted resource ids of a role's permissions, so comparisons ignore storage
     * order.
     */
    private static List<String> resources(Role role) {
        return role.getPermissions().stream().map(p -> p.getResourceId()).sorted().collect(Collectors.toList());
    }
}
