/*
 * One current node of a flow instance: its node id and name, arrival time, assigned actors and the
 * ids of users it was copied to. Each ActorRT records a user, whether that user approves or
 * assists, and whether they have already acted.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例的一个当前节点及其处理人
 */
@Getter
@Setter
public class NodeRT implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String nodeid;

    private String name;

    /** 到达时间 */
    private Date arrivetime;

    private List<ActorRT> actors = new ArrayList<>();

    /** 抄送人 id */
    private List<String> circulators = new ArrayList<>();

    /** 用户在此节点上尚未处理的审批(或协办)身份 */
    public ActorRT findPendingActor(String userId, int type) {
        for (ActorRT actor : actors) {
            // The user, role and processed flag must all match, so a user holding both roles is
            // found only under the requested type, and an already processed entry is skipped; each
            // actor needs a non-null actorid.
            if (actor.getActorid().equals(userId) && actor.getType() == type && !actor.isProcessed()) {
                return actor;
            }
        }
        return null;
    }

    @Getter
    @Setter
    public static class ActorRT implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Role codes for type; a new actor defaults to APPROVER.
         */
        public static final int APPROVER = 0, ASSISTANT = 1;
        private String actorid;
        private String name;
        private int type = APPROVER;
        private boolean processed;
    }
}
