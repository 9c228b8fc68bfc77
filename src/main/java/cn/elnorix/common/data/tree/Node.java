/*
 * Serializable tree node that holds an id, a display name and the id of its parent node.
 */
package cn.elnorix.common.data.tree;

import java.io.Serializable;

import lombok.Data;

/**
 * 树节点
 */
@Data
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String parentId;
}
