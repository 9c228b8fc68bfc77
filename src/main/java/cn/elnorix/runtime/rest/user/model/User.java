/*
 * Lombok bean carrying a user through the rest interface. The password stays plaintext until
 * AbstractUserDAO encodes it.
 */
package cn.elnorix.runtime.rest.user.model;

import lombok.Data;

/**
 * rest 接口的用户
 */
@Data
public class User {

    private String id;

    private String name;

    private String loginno;

    private String password;

    private String domainId;

    private String departmentId;

    private int status = 1;
}
