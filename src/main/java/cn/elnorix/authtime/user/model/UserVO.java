/*
 * System user as stored in T_USER, with login data, lock and error counters, proxy settings,
 * personal settings, department and a joined domain; the password hash is left out of JSON output.
 */
package cn.elnorix.authtime.user.model;

import cn.elnorix.authtime.domain.model.DomainVO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 系统用户
 */
@Getter
@Setter
public class UserVO extends BaseUser {

    private static final long serialVersionUID = 1L;

    /** 密码的散列值 */
    @JsonIgnore
    private String loginpwd;

    /** 连续输错密码的次数 */
    private int pwdErrorTimes;

    /** 0: 已锁定, 1: 正常 */
    private int lockFlag = 1;

    /** 最后一次修改密码的时间 */
    private Date lastModifyTime;

    /** 代理本用户的用户(仅含id) 及代理期限 */
    private UserVO proxyUser;

    private Date startProxyTime;

    private Date endProxyTime;

    private String userSkin;

    private String signs;

    private String commonOpinion;

    private String avatar;

    /** 1: 启用, 0: 停用 */
    private int status = 1;

    private int orderByNo;

    private String departmentid;

    private String ddUserId;

    private DomainVO domain;

    /**
     * Returns the stored avatar value unchanged; MyProfileHelper reads it for the profile node.
     */
    public String getAvatarUri() {
        return avatar;
    }
}
