/*
 * Sends a notification through LanxinService on a new background thread, so the caller is not held
 * up, and uses the responsible user's login number as the recipient.
 */
package cn.elnorix.runtime.notice;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.workflow.notification.ejb.SendMode;
import cn.elnorix.support.lanxin.service.LanxinService;

/**
 * 蓝信消息通知
 */

public class LanxinMode implements SendMode {

	@Override
	public boolean send(final String subject, int subjectType, final String summary, final IUser responsible,
                        final IDocument document, final IUser webUser) {

		// send returns true at once, before the message goes out. Failures are only printed from
		// the worker thread, and its finally block closes that thread's persistence session and
		// connection.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LanxinService.send(subject, summary, responsible.getLoginno(),  document,webUser);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						PersistenceUtils.closeSessionAndConnection();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		return true;
	}
}
