/*
 * Runs startup and shutdown work in response to Spring context events. On refresh, it prepares the
 * environment and runs system initialization. If the url.index file exists, it warms up every
 * application in parallel and waits for all of them. After that it writes the initTable.log marker
 * so later starts skip table creation, and it always flushes the second-level cache and closes the
 * session and connection. On close or stop, it tears down the schedulers and the cache provider.
 * Warm-up precompiles each application's scripts and, only when no marker exists, creates its
 * tables.
 */
package cn.elnorix.listener;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.common.Environment;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.common.util.PropertyUtil;
import cn.elnorix.common.util.cache.EhcacheProvider;
import cn.elnorix.common.util.cache.MyCacheManager;
import cn.elnorix.designtime.application.service.ApplicationDesignTimeService;
import cn.elnorix.designtime.common.cache.DesignTimeIndexCacheManager;
import cn.elnorix.designtime.common.cache.DesignTimeSerializableCache;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.init.InitSystem;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormTableProcess;
import cn.elnorix.runtime.dynaform.form.ejb.FormTableProcessBean;
import cn.elnorix.runtime.dynaform.form.service.FormRunTimeService;
import cn.elnorix.runtime.dynaform.form.service.FormRunTimeServiceImpl;
import cn.elnorix.runtime.macro.runner.JavaScriptRunner;
import cn.elnorix.runtime.scheduler.engine.RegularScheduler;
import cn.elnorix.scheduler.SchedulerUtil;
import cn.elnorix.util.RuntimeDaoManager;

import com.synefen.saas.core.exceptions.SaasBadException;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.util.StopWatch;

/**
 * Spring容器事件监听器
 * spring启动后初始化一些操作
 */
public class ApplicationContextEventListener implements ApplicationListener<ApplicationContextEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationContextEventListener.class);

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Every refresh event delivered to this listener repeats the whole initialization.
        if (event instanceof ContextRefreshedEvent) {
            logger.info("初始化开始");
            long start = System.currentTimeMillis();
            //服务启动后加载应用缓存

            try {
                //系统初始化
                Environment environment = Environment.getInstance();
                // A missing workspace directory is only logged, and initialization goes on.
                String workRootPath = environment.getWorkspaceRootPath();
                File workRootFile = new File(workRootPath);
                //输出警告信息
                if (!workRootFile.exists()) {
                    logger.error(workRootPath + "目录不存在，请检查配置文件");
                }
                String realPath = PropertyUtil.getPath();
                environment.setApplicationRealPath(realPath);
                DesignTimeIndexCacheManager.getInstance().init(1);

                /**
                 * 标记文件存在时表示表结构已创建，不再重复创建
                 */
                File file = new File(PropertyUtil.getPath() + File.separator + "initTable.log");
                // This flag is read once and shared by InitSystem.init and every warm-up task.
                // True means table creation is skipped.
                boolean isExist = file.exists();

                /**
                 * 初始化系统
                 */
                InitSystem.init(isExist);

                /**
                 * 加载应用索引
                 */
                String indexIdPath = workRootPath + File.separator + "url.index";
                File index = new File(indexIdPath);
                // Without url.index no application is warmed up, but the marker below is still
                // created if it is absent.
                if (index.exists()) {
                    ApplicationDesignTimeService applicationService = DesignTimeServiceManager.applicationDesignTimeService();
                    List<Application> apps = applicationService.list("", "");
                    // The pool holds five threads. With twelve applications, at most five warm up
                    // at once and the rest wait in the queue.
                    ExecutorService executor = Executors.newFixedThreadPool(5);
                    StopWatch stopWatch = new StopWatch();
                    try {
                        stopWatch.start();
                        List<CompletableFuture<Void>> futureList = apps.stream()
                                .map(application -> CompletableFuture.runAsync(() -> {
                                    try {
                                        executeAppWarmUp(application, isExist);
                                    } catch (Exception e) {
                                        throw new SaasBadException(e);
                                    }
                                }, executor)).collect(Collectors.toList());
                        CompletableFuture<Void> allCF = CompletableFuture.allOf(futureList.toArray(new CompletableFuture[]{}));
                        // allOf completes only when every task has finished. If any task failed,
                        // join throws a CompletionException, which skips the marker creation and
                        // lands in the catch below. On success the result is always null.
                        Void result = allCF.join();
                        stopWatch.stop();
                        logger.error("APP预热执行完毕:{}; 总共耗时:{} 秒", result, stopWatch.getTotalTimeSeconds());
                    } finally {
                        // shutdown in finally releases the pool threads even after a failure. It
                        // does not wait for running tasks.
                        executor.shutdown();
                    }
                }
                Thread.sleep(1000);
                // The marker is reached only when no earlier step threw. A failed table sync
                // therefore leaves it absent, and the next start tries again.
                if (!isExist) {
                    // 表格同步完成后,创建一个文件代表已完成,以后就不需要再执行刷新或创建表操作了
                    file.createNewFile();
                }

            } catch (Exception e) {
                // The error is printed and not rethrown, so the context still starts.
                e.printStackTrace();
            } finally {
                //刷写二级缓存并关闭会话与连接，缓存资源在spring容器关闭时再销毁
                try {
                    // This runs whether or not initialization succeeded.
                    DesignTimeSerializableCache.flush2SecondCached();
                    PersistenceUtils.closeSessionAndConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            logger.info("初始化结束，用时：" + (System.currentTimeMillis() - start) + " ms.");
        } else if (event instanceof ContextClosedEvent || event instanceof ContextStoppedEvent) {
            logger.info("开始卸载资源");
            try {
                /* 卸载定时任务 */
                SchedulerUtil.destroy();
                /* 关闭定时任务调度器 */
                RegularScheduler.shutdown();
                /* 销毁缓存资源 */
                EhcacheProvider cacheProvider = (EhcacheProvider) MyCacheManager.getProviderInstance();
                cacheProvider.destory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private static void executeAppWarmUp(Application application, boolean isExist) throws Exception {
        // An application without a data source is skipped entirely, including the script
        // precompile.
        if (application.getDataSourceDefine() == null) {
            return;
        }
        /**
         * 初步验证js
         */
        JavaScriptRunner.preCompile(application);

        /**
         * 初始化数据表格
         */
        Boolean isRight = true;
        if (isRight && !isExist) {
            DataSource dataSource = application.getDataSourceDefine();
            // initTables runs on a WrapConnection built from the application's data source, and
            // the DAO is chosen by the database type name.
            RuntimeDaoManager.getApplicationInitDAO(new WrapConnection(dataSource.getSqlDataSource(), dataSource.getConnection(), null, application.getApplicationid()), application.getDataSourceDefine().getDbTypeName()).initTables();

            FormRunTimeService formRunTimeService = new FormRunTimeServiceImpl();
            Collection<Form> forms = formRunTimeService.getFormsByApplication(application.getId());
            FormTableProcess bean = new FormTableProcessBean(application.getId());
            // Only the last failure is kept, and the loop goes on after a failed form. For forms
            // A, B and C with B failing, A and C are still synced, and B's exception is thrown
            // after the loop.
            Exception failed = null;
            for (Form form : forms) {
                try {
                    bean.createOrUpdateDynaTable(form, null);
                    logger.info("同步" + form.getName() + "表成功！");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("同步" + form.getName() + "表时报错" + e.getMessage());
                    failed = e;
                }
            }
            if (failed != null) {
                throw failed; // 不建标记文件, 下次启动再建表
            }
        }

        /**
         * 检查定时任务是否启用
         */
        try {
            // An inactive application only produces a log line. No scheduling happens here.
            if (!application.isActivated() || !isRight) {
                logger.error("未启用:{}定时任务", application.getUrl());
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }
}
