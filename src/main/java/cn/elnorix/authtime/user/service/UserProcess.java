/*
 * Reads and writes system users in T_USER through ConnectionManager, always selecting them joined
 * with their domain so each UserVO carries the domain name and status. Every finder appends a
 * WHERE clause to one shared SELECT, and the private query helper maps the rows. Single-user
 * lookups keep only the first row. Creation inserts a bare row holding the id and then relies on
 * doUpdate to write every column. Login compares the given password with the stored hash.
 */
package cn.elnorix.authtime.user.service;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.domain.model.DomainVO;
import cn.elnorix.authtime.user.model.UserVO;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.util.sequence.Sequence;

import com.synefen.saas.core.utils.encrypt.PasswordUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户业务(系统库 T_USER)
 */
public class UserProcess {

    /**
     * The trailing space lets callers append their WHERE text directly; the LEFT JOIN keeps users
     * whose domain row is missing, with DOMAINNAME and DOMAINSTATUS null.
     */
    private static final String SELECT = "SELECT U.*, D.NAME DOMAINNAME, D.STATUS DOMAINSTATUS FROM T_USER U"
            + " LEFT JOIN T_DOMAIN D ON U.DOMAINID=D.ID ";

    public UserVO doView(String id) throws Exception {
        return first(query("WHERE U.ID=?", id));
    }

    public UserVO getUserByLoginnoAndDoaminName(String loginno, String domainName) throws Exception {
        // Filtering on D.NAME means a user with no matching domain row is not found here, even
        // though the join is outer.
        return first(query("WHERE U.LOGINNO=? AND D.NAME=?", loginno, domainName));
    }

    public UserVO getUserByDdUserIdAndDoaminName(String ddUserId, String domainName) throws Exception {
        return first(query("WHERE U.DDUSERID=? AND D.NAME=?", ddUserId, domainName));
    }

    /** 按登录名模糊查询, page 从 1 开始 */
    public Collection<UserVO> getUserByLoginnoLikeAndDoaminName(String domainName, String loginno, int page, int lines)
            throws Exception {
        return query("WHERE D.NAME=? AND U.LOGINNO LIKE ? ORDER BY U.LOGINNO LIMIT ? OFFSET ?", domainName,
                "%" + (loginno == null ? "" : loginno) + "%", lines, (Math.max(page, 1) - 1) * lines);
    }

    /** 由 proxyUserId 代理的用户 */
    public Collection<UserVO> queryByProxyUserId(String proxyUserId) throws Exception {
        // Matches users whose PROXYUSER column equals the given id, the same id doUpdate writes
        // from vo.getProxyUser().
        return query("WHERE U.PROXYUSER=? ORDER BY U.ORDERBYNO", proxyUserId);
    }

    public Collection<UserVO> queryByDepartment(String departmentId) throws Exception {
        return query("WHERE U.DEPARTMENTID=? ORDER BY U.ORDERBYNO", departmentId);
    }

    /** 角色(T_USER_ROLE_SET)中的用户 */
    public Collection<UserVO> queryByRole(String roleId) throws Exception {
        // Membership comes from T_USER_ROLE_SET through an IN subquery, so a user linked to the
        // role twice still appears once.
        return query("WHERE U.ID IN (SELECT USERID FROM T_USER_ROLE_SET WHERE ROLEID=?) ORDER BY U.ORDERBYNO", roleId);
    }

    public Collection<UserVO> queryByDomain(String domainId) throws Exception {
        return query("WHERE U.DOMAINID=? ORDER BY U.ORDERBYNO", domainId);
    }

    /**
     * 校验登录名与密码, 不符时抛出异常; 成功时清零密码错误次数
     */
    public void login(String loginno, String password, String domainName, int errorTimes) throws Exception {
        UserVO user = getUserByLoginnoAndDoaminName(loginno, domainName);
        // A missing user and a wrong password produce the same message, and nothing here raises
        // the error count.
        if (user == null || !PasswordUtils.isMatched(user.getLoginpwd(), password)) {
            throw new Exception("用户名或密码错误!");
        }
        // errorTimes is the caller's count; only a positive value triggers the reset, so a clean
        // login with no earlier errors skips the write.
        if (errorTimes > 0) {
            updateUserPwdErrorTimes(loginno, 0);
        }
    }

    public void updateUserPwdErrorTimes(String loginno, int times) throws Exception {
        // Matches by LOGINNO only, so every row with that login name, in any domain, gets the new
        // count.
        ConnectionManager.update("UPDATE T_USER SET PWDERRORTIMES=? WHERE LOGINNO=?", times, loginno);
    }

    /** 新建用户, 明文密码在此散列 */
    public void doCreate(UserVO vo) throws Exception {
        // A caller-supplied id is kept; a blank one is replaced by a new sequence value.
        if (StringUtil.isBlank(vo.getId())) {
            vo.setId(Sequence.getSequence());
        }
        if (!StringUtil.isBlank(vo.getLoginpwd())) {
            // doUpdate writes LOGINPWD exactly as vo holds it, so this is the one place in this
            // class where a password is encoded.
            vo.setLoginpwd(PasswordUtils.encode(vo.getLoginpwd()));
        }
        if (vo.getLastModifyTime() == null) {
            vo.setLastModifyTime(new Date());
        }
        // Inserting only the id lets doUpdate fill all the columns, so create and update share a
        // single column list.
        ConnectionManager.update("INSERT INTO T_USER (ID) VALUES (?)", vo.getId());
        doUpdate(vo);
    }

    public void doUpdate(UserVO vo) throws Exception {
        // Writes every column, so null or zero fields in vo overwrite stored values, and a null
        // proxyUser clears PROXYUSER.
        ConnectionManager.update("UPDATE T_USER SET NAME=?, LOGINNO=?, LOGINPWD=?, PWDERRORTIMES=?, LOCKFLAG=?,"
                + " LASTMODIFYTIME=?, PROXYUSER=?, STARTPROXYTIME=?, ENDPROXYTIME=?, USERSKIN=?, SIGNS=?,"
                + " COMMONOPINION=?, AVATAR=?, STATUS=?, ORDERBYNO=?, DEPARTMENTID=?, DOMAINID=?, DDUSERID=? WHERE ID=?",
                vo.getName(), vo.getLoginno(), vo.getLoginpwd(), vo.getPwdErrorTimes(), vo.getLockFlag(),
                vo.getLastModifyTime(), vo.getProxyUser() == null ? null : vo.getProxyUser().getId(),
                vo.getStartProxyTime(), vo.getEndProxyTime(), vo.getUserSkin(), vo.getSigns(), vo.getCommonOpinion(),
                vo.getAvatar(), vo.getStatus(), vo.getOrderByNo(), vo.getDepartmentid(), vo.getDomainid(),
                vo.getDdUserId(), vo.getId());
    }

    /** 个人设置(皮肤、头像、签章...)的保存 */
    public void doPersonalUpdate(UserVO vo) throws Exception {
        // Same full-row write as doUpdate, so vo must carry all of the user's fields, not only the
        // personal ones.
        doUpdate(vo);
    }

    private static UserVO first(List<UserVO> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private List<UserVO> query(String where, Object... params) throws Exception {
        List<UserVO> list = new ArrayList<>();
        for (Map<String, Object> r : ConnectionManager.query(SELECT + where, params)) {
            UserVO u = new UserVO();
            u.setId((String) r.get("ID"));
            u.setName((String) r.get("NAME"));
            u.setLoginno((String) r.get("LOGINNO"));
            u.setLoginpwd((String) r.get("LOGINPWD"));
            // PWDERRORTIMES, LOCKFLAG, STATUS and ORDERBYNO are unboxed from Number, so a NULL in
            // any of these columns throws here.
            u.setPwdErrorTimes(((Number) r.get("PWDERRORTIMES")).intValue());
            u.setLockFlag(((Number) r.get("LOCKFLAG")).intValue());
            u.setLastModifyTime((Date) r.get("LASTMODIFYTIME"));
            // Only the proxy's id is known from this row; its other fields stay empty.
            if (r.get("PROXYUSER") != null) {
                UserVO proxy = new UserVO();
                proxy.setId((String) r.get("PROXYUSER"));
                u.setProxyUser(proxy);
            }
            u.setStartProxyTime((Date) r.get("STARTPROXYTIME"));
            u.setEndProxyTime((Date) r.get("ENDPROXYTIME"));
            u.setUserSkin((String) r.get("USERSKIN"));
            u.setSigns((String) r.get("SIGNS"));
            u.setCommonOpinion((String) r.get("COMMONOPINION"));
            u.setAvatar((String) r.get("AVATAR"));
            u.setStatus(((Number) r.get("STATUS")).intValue());
            u.setOrderByNo(((Number) r.get("ORDERBYNO")).intValue());
            u.setDepartmentid((String) r.get("DEPARTMENTID"));
            u.setDomainid((String) r.get("DOMAINID"));
            u.setDdUserId((String) r.get("DDUSERID"));
            // DOMAINNAME is null when the join found no domain, so the domain object is built only
            // for existing domains, taking its id from the user's DOMAINID.
            if (r.get("DOMAINNAME") != null) {
                DomainVO domain = new DomainVO();
                domain.setId(u.getDomainid());
                domain.setName((String) r.get("DOMAINNAME"));
                domain.setStatus(((Number) r.get("DOMAINSTATUS")).intValue());
                u.setDomain(domain);
            }
            list.add(u);
        }
        return list;
    }
}
