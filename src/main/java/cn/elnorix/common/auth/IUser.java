/*
 * Identity of the current user; WebUser implements it.
 */
package cn.elnorix.common.auth;

/**
 * 当前登录用户
 */
public interface IUser {

    String getId();

    String getName();

    String getLoginno();

    String getDomainid();

    String getSessionid();

    String getSigns();
}
