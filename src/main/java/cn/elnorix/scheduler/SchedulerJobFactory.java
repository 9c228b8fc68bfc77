/*
 * Logs that scheduling starts for an application's data source. An application without a data
 * source definition is skipped silently, and nothing besides the log line is started.
 */
package cn.elnorix.scheduler;

import cn.elnorix.common.model.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerJobFactory {
	private static final Logger logger = LoggerFactory
			.getLogger(SchedulerJobFactory.class);

	public void start(Application application) throws Exception {
		if(application.getDataSourceDefine() == null){
			return;
		}
		logger.info(application.getDataSourceDefine().getName() + "数据源,软件"
				+ application.getName() + "开启任务调度!");
	}
}
