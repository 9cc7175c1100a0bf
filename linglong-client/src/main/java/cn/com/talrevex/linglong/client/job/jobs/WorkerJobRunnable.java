/*
 * Runs one execution on its own Guava service thread. It looks up the job class for the run type,
 * builds the job through Spring, and fills a JobContext whose values render the script. It then
 * runs the job wrapped with every JobInterceptor bean. Any exception becomes a failed JobCallback,
 * and the result is always reported to WorkerScheduleJobManager before the key is cleared and the
 * log released. cancel may be called from another thread at any time and reaches the job through a
 * volatile field.
 */
package cn.com.talrevex.linglong.client.job.jobs;

import cn.com.talrevex.linglong.client.domain.dto.JobInvokerInfoDto;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.params.JobCallback;
import cn.com.talrevex.linglong.client.exception.WorkerException;
import cn.com.talrevex.linglong.client.job.ScheduleProperties;
import cn.com.talrevex.linglong.client.job.interceptor.JobInterceptor;
import cn.com.talrevex.linglong.client.job.interceptor.WithProcesserJob;
import cn.com.talrevex.linglong.client.job.render.ConfigRender;
import cn.com.talrevex.linglong.client.service.channel.JobLevel;
import cn.com.talrevex.linglong.client.service.logger.JobLogService;
import cn.com.talrevex.linglong.client.service.logger.JobLogger;
import cn.com.talrevex.linglong.client.service.logger.JobLoggerBuilder;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;

/**
 * 一次作业的执行: 渲染脚本, 经拦截器运行作业, 回调结果, 清理作业并释放日志Session
 */
@Slf4j
public class WorkerJobRunnable extends AbstractExecutionThreadService {

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private ScheduleProperties scheduleProperties;
    @Resource
    private WorkerScheduleJobManager workerScheduleJobManager;
    @Resource
    private JobLoggerBuilder jobLoggerBuilder;
    @Resource
    private JobLogService jobLogService;

    /**
     * The three setters must be called before the service starts, because run reads all of them
     * and serviceName uses the key and the level.
     */
    private JobKey jobKey;

    private JobLevel jobLevel;

    private JobInvokerInfoDto invokerInfo;

    /**
     * Volatile because cancel runs on a different thread from run; it stays null until the wrapped
     * job is built.
     */
    private volatile AbstractJob job;

    public void setJobKey(JobKey jobKey) {
        this.jobKey = jobKey;
    }

    public void setJobLevel(JobLevel jobLevel) {
        this.jobLevel = jobLevel;
    }

    public void setInvokerInfo(JobInvokerInfoDto invokerInfo) {
        this.invokerInfo = invokerInfo;
    }

    @Override
    protected void run() {
        // The logger is obtained first so that later failures, including an unknown run type, can
        // still be written to the job log.
        JobLogger logger = jobLoggerBuilder.getJobLogger(jobKey);
        JobCallback callback = new JobCallback();
        callback.setJobKey(jobKey);
        try {
            // Maps the run type to a configured job class. For example, python with no entry gives
            // null and the failure 未知的任务类型:python.
            Class<? extends AbstractJob> jobClass = scheduleProperties.getJobs().get(invokerInfo.getRunType());
            if (Objects.isNull(jobClass)) {
                throw new WorkerException("未知的任务类型:" + invokerInfo.getRunType());
            }
            // createBean makes a new instance for each execution and applies Spring injection to
            // it.
            AbstractJob realJob = applicationContext.getAutowireCapableBeanFactory().createBean(jobClass);

            JobContext jobContext = new JobContext();
            jobContext.putAll(invokerInfo.getProperties());
            jobContext.setTime(invokerInfo.getFireTime());
            jobContext.setJobKey(jobKey);
            jobContext.setLogger(logger);
            // Rendering comes after the context is filled because the render reads its values from
            // the context.
            jobContext.setScript(renderScript(jobContext, invokerInfo.getScript()));
            realJob.setJobContext(jobContext);

            WithProcesserJob processerJob = new WithProcesserJob();
            processerJob.setJob(realJob);
            // All JobInterceptor beans, in their declared order, go to the wrapper together with
            // the real job.
            processerJob.setInterceptors(applicationContext.getBeanProvider(JobInterceptor.class).orderedStream().collect(Collectors.toList()));
            // Published before run so that cancel from another thread reaches the wrapper; a
            // cancel arriving earlier finds null and does nothing.
            this.job = processerJob;
            processerJob.run();
            // Reached only when run returned normally.
            callback.setSuccess(true);
        } catch (Exception e) {
            log.error("任务执行失败:{}", jobKey, e);
            callback.setSuccess(false);
            // Any exception from the lookup, rendering, an interceptor or the job ends up here,
            // and its message goes into the callback.
            callback.setMessage(e.getMessage());
            try {
                logger.error("任务执行失败:" + e.getMessage());
            } catch (Exception logException) {
                // 日志发送失败时仍需回调结果并清理作业
                log.error("任务日志发送失败:{}", jobKey, logException);
            }
        }

        try {
            // A failing callback is logged and not rethrown, and the finally block below still
            // clears the job.
            workerScheduleJobManager.jobCallback(callback);
        } catch (Exception e) {
            log.error("任务结果回调失败:{}", jobKey, e);
        } finally {
            // 先清理作业: 释放日志Session失败(集群不可达)时, 作业也不会一直占用名额
            workerScheduleJobManager.clearJob(jobKey);
            jobLogService.releaseLog(jobKey);
        }
    }

    private String renderScript(JobContext jobContext, String script) {
        // A fresh prototype on each call, so render caches are never shared between executions.
        ConfigRender configRender = applicationContext.getBean(ConfigRender.class);
        configRender.setRepository(jobContext);
        Properties values = new Properties();
        // Each key found in the script is resolved and collected first, then all of them are
        // substituted in a single replaceArgs call.
        for (String key : ConfigRender.analyseScript(script)) {
            values.put(key, configRender.getRenderConfig(key));
        }
        return ConfigRender.replaceArgs(script, values);
    }

    /**
     * 取消作业
     */
    public void cancel() {
        // Read once into a local, so the null check and the call see the same job.
        AbstractJob current = this.job;
        if (Objects.nonNull(current)) {
            current.cancel();
        }
    }

    @Override
    protected String serviceName() {
        // For example, key action:42 gives linglong-job-action:42- followed by the level.
        return "linglong-job-" + jobKey.key() + "-" + jobLevel;
    }
}
