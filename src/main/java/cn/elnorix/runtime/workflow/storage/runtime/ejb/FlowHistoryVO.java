/*
 * Holds one transition of a document through a flow: the source and target node, the auditor and
 * any agent auditor, the attitude text, and two timestamps.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import cn.elnorix.common.model.ValueObject;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程历史(一次流转)
 */
@Getter
@Setter
public class FlowHistoryVO extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String docid;
    private String flowstatertid;
    /**
     * The string fields from here on default to empty strings rather than null; docid and
     * flowstatertid start as null.
     */
    private String flowOperation = "";
    private String startNodeId = "";
    private String startNodeName = "";
    private String targetNodeId = "";
    private String targetNodeName = "";
    private String auditorId = "";
    private String auditorName = "";
    private String agentAuditorId = "";
    private String agentAuditorName = "";
    private String attitude = "";
    /** 到达起始节点的时间 */
    private Date actionTime;
    /** 处理时间 */
    private Date processTime;
}
