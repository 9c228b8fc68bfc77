/*
 * Looks up the Quartz Scheduler bean from the Spring context on each call. The isShutdown check
 * turns a repeated shutdown into a no-op.
 */
package cn.elnorix.runtime.scheduler.engine;

import cn.elnorix.common.util.SpringApplicationContextUtil;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;

/**
 * 程序的 Quartz 调度器
 */
public class RegularScheduler {

    /** 关闭调度器, 等正在运行的任务结束 */
    public static void shutdown() throws SchedulerException {
        Scheduler scheduler = (Scheduler) SpringApplicationContextUtil.getBean(Scheduler.class);
        if (!scheduler.isShutdown()) {
            scheduler.shutdown(true);
        }
    }
}
