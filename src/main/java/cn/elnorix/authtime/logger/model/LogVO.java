/*
 * Operation-log entry recording who acted, the action type, a description, the client IP and the
 * time.
 */
package cn.elnorix.authtime.logger.model;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.util.sequence.Sequence;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 操作日志
 */
@Getter
@Setter
public class LogVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String userName;

    private String loginno;

    private String type;

    private String description;

    private String ip;

    private Date operationTime;

    /**
     * Builds an entry with a fresh sequence id and the current time; with a null user the user
     * fields and domain id stay null, so anonymous actions can still be logged.
     */
    public static LogVO valueOf(IUser user, String type, String description, String ip) {
        LogVO vo = new LogVO();
        vo.setId(Sequence.getSequence());
        if (user != null) {
            vo.setUserId(user.getId());
            vo.setUserName(user.getName());
            vo.setLoginno(user.getLoginno());
            vo.setDomainid(user.getDomainid());
        }
        vo.setType(type);
        vo.setDescription(description);
        vo.setIp(ip);
        vo.setOperationTime(new Date());
        return vo;
    }
}
