/*
 * Holds one reminder sent on a document's flow instance: the node names, receiver names, message
 * content, who sent it and when. Every field starts as null.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

import cn.elnorix.common.model.ValueObject;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程催办历史
 */
@Getter
@Setter
public class FlowReminderHistory extends ValueObject {

    private static final long serialVersionUID = 1L;

    private String docid;
    private String flowstatertid;
    private String nodeNames;
    private String receiverNames;
    private String content;
    private String reminderId;
    private String reminderName;
    private Date processTime;
}
