/*
 * Holds a single logger field and defines no methods.
 */
package cn.elnorix.runtime.excutor.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQReceiver{
	private Logger logger = LoggerFactory
			.getLogger(DocumentDAOAspect.class);

}
