/*
 * Menu resource with a type that defaults to menu, a superior id, a sort number and a permission
 * type. Its children list is left out of JSON.
 */
package cn.elnorix.common.model.resource;

import cn.elnorix.common.model.ValueObject;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * 资源(菜单), 工作空间 resource/&lt;id&gt;.json; superior 为上级菜单 id, 顶级菜单为空
 */
@Getter
@Setter
public class ResourceVO extends ValueObject {

    private String name;

    private String type = "menu";

    private String superior;

    private int orderno;

    /** "public" 时推送给所有角色 */
    private String permissionType;

    @JSONField(serialize = false)
    private List<ResourceVO> children;

    /** 上级菜单 id, 顶级菜单为应用 id */
    @JSONField(serialize = false)
    public String getParentId() {
        // A null or empty superior makes the application id the parent, so top-level menus sit
        // under their application.
        return superior == null || superior.isEmpty() ? getApplicationid() : superior;
    }
}
