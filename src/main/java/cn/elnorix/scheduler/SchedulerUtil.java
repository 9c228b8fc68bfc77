/*
 * Spring configuration that registers one durable Quartz job running WordFieldIsEditJob, plus a
 * trigger that repeats it forever at a configured interval. The static destroy clears all jobs and
 * triggers from the scheduler bean. The job and trigger share the identity WORD_FIELD_JOB, which
 * Quartz allows because job keys and trigger keys are kept apart.
 */
package cn.elnorix.scheduler;

import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.SpringApplicationContextUtil;
import cn.elnorix.runtime.dynaform.form.ejb.WordFieldIsEditJob;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 程序的定时任务: 注册到 Quartz 调度器 (spring-boot-starter-quartz), 关闭时卸载
 */
@Configuration
public class SchedulerUtil {

    public static final String WORD_FIELD_JOB = "WordFieldIsEditJob";

    @Bean
    public JobDetail wordFieldIsEditJobDetail() {
        // storeDurably keeps the job registered even while no trigger points at it.
        return JobBuilder.newJob(WordFieldIsEditJob.class).withIdentity(WORD_FIELD_JOB).storeDurably().build();
    }

    /** 每隔 wordfield.sweep.seconds 秒清除一次过期的 word 编辑登记 */
    @Bean
    public Trigger wordFieldIsEditTrigger(JobDetail wordFieldIsEditJobDetail) {
        // The setting must be present and numeric, or parseInt throws and the trigger bean cannot
        // be created; a value of 60, for example, runs the job once a minute.
        int seconds = Integer.parseInt(PropertyUtil.get("wordfield.sweep.seconds"));
        return TriggerBuilder.newTrigger().forJob(wordFieldIsEditJobDetail).withIdentity(WORD_FIELD_JOB)
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)).build();
    }

    /** 卸载全部定时任务 */
    public static void destroy() throws SchedulerException {
        Scheduler scheduler = (Scheduler) SpringApplicationContextUtil.getBean(Scheduler.class);
        // The clear is skipped when the scheduler has already shut down.
        if (!scheduler.isShutdown()) {
            scheduler.clear();
        }
    }
}
