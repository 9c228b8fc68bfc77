/*
 * Channel for delivering a flow notice about a document to a responsible user on behalf of
 * webUser.
 */
package cn.elnorix.runtime.workflow.notification.ejb;

import cn.elnorix.common.auth.IUser;
import cn.elnorix.runtime.dynaform.document.model.IDocument;

/**
 * 流程通知的发送方式
 */
public interface SendMode {

    boolean send(String subject, int subjectType, String summary, IUser responsible, IDocument document, IUser webUser);
}
