/*
 * Adds a user's login, avatar, domain and department ids and names, skin and sort number to the
 * base tree node. Equality and hashing also compare the inherited id, name and parent id.
 */
package cn.elnorix.common.data.tree;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户节点(用户资料、选择框)
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserNode extends Node {

    private static final long serialVersionUID = 1L;

    private String loginno;

    private String avatar;

    private String domainid;

    private String domainName;

    private String departmentid;

    private String departmentName;

    private String userSkin;

    private int orderByNo;
}
