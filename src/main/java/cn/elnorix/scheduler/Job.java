/*
 * Empty abstract base for scheduled jobs; subclasses implement QuartzJobBean's executeInternal.
 */
package cn.elnorix.scheduler;

import org.springframework.scheduling.quartz.QuartzJobBean;

public abstract class Job extends QuartzJobBean {
}
