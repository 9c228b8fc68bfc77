/*
 * A plain id and name pair for a start menu entry.
 */
package cn.elnorix.common.model.resource;

import lombok.Data;

/**
 * 发起菜单节点
 */
@Data
public class StartMenuNode {

    private String id;

    private String name;
}
