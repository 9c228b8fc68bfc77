/*
 * Serializable row for one task-list entry: the document, form, flow and current state it points
 * to, with the subject, initiator and time of the last processing step.
 */
package cn.elnorix.runtime.dynaform.document.ejb;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 待办/已办/抄送列表中的一项工作
 */
@Data
public class WorkVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String docId;
    private String formId;
    private String flowId;
    private String flowName;
    private String stateId;
    private String stateLabel;
    private String subject;
    private String initiator;
    private Date lastProcessTime;
}
