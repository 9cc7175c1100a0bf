/*
 * Keeps one runnable per job key in a Caffeine loading cache and drives its remote lifecycle. A
 * submit first acknowledges the run remotely, retrying transient failures, then creates the
 * runnable, gives it level and invoker info and starts it; later callbacks are sent only while it
 * runs. Cancelling or clearing a key removes the entry, and the removal listener stops a runnable
 * still running. The cache size also gates further consumption.
 */
package cn.com.talrevex.linglong.client.job.jobs;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.linglong.client.domain.dto.JobInvokerInfoDto;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.params.JobCallback;
import cn.com.talrevex.linglong.client.domain.params.JobRunningCallback;
import cn.com.talrevex.linglong.client.job.ScheduleProperties;
import cn.com.talrevex.linglong.client.job.consumer.JobConsumerAssert;
import cn.com.talrevex.linglong.client.remoteservice.RemoteActionCallbackService;
import cn.com.talrevex.linglong.client.service.channel.JobLevel;
import cn.com.talrevex.wolf.utils.NetUtils;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

/**
 * 作业管理
 *
 */
public class WorkerScheduleJobManager implements JobConsumerAssert {

    private static final Logger log = LoggerFactory.getLogger(WorkerScheduleJobManager.class);
    /**
     * 上报异常的最大重试次数
     *
     */
    private static final int MAX_ERROR_COUNT = 6;

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private ScheduleProperties scheduleProperties;
    @Resource
    private RemoteActionCallbackService remoteActionCallbackService;
    @Value("${server.port}")
    private int httpServerPort;


    /**
     * 作业管理
     */
    private final LoadingCache<JobKey, WorkerJobRunnable> runnings = Caffeine.newBuilder()
            .removalListener((JobKey key, WorkerJobRunnable runnable, RemovalCause cause) -> {
                assert runnable != null;
                // Fires on every removal, including invalidate from cancelJob and clearJob, so a
                // removed runnable still reporting running gets stopAsync.
                if (runnable.isRunning()) {
                    runnable.stopAsync();
                }
            })
            .build(key -> {
                WorkerJobRunnable runnable = applicationContext.getBean(WorkerJobRunnable.class);
                runnable.setJobKey(key);
                return runnable;
            });

    /**
     * 提交任务。提交回调，并执行作业
     */
    public synchronized void submitScheduleJob(JobKey jobKey, JobLevel jobLevel) {
        // An existing entry means the key was already submitted, so a repeat is ignored;
        // synchronized stops two submits of one key from both passing this check.
        WorkerJobRunnable runnable = runnings.getIfPresent(jobKey);
        if (Objects.nonNull(runnable)) {
            return;
        }

        // 作业初始化
        JobRunningCallback callback = new JobRunningCallback();
        callback.setJobKey(jobKey);
        callback.setAddress(NetUtils.getLocalIp() + ":" + httpServerPort);
        try {
            // The ack precedes creating the entry, so a failed ack leaves none and a later submit
            // can retry; the monitor is held meanwhile, up to six 30-second waits.
            JobInvokerInfoDto invokerInfo = runningAck(callback);
            WorkerJobRunnable newRunnable = runnings.get(jobKey);
            Objects.requireNonNull(newRunnable);
            newRunnable.setJobLevel(jobLevel);
            newRunnable.setInvokerInfo(invokerInfo);
            newRunnable.startAsync();
        } catch (Exception e) {
            log.error("任务运行回调失败", e);
        }
    }

    public JobInvokerInfoDto runningAck(JobRunningCallback callback) throws BizException {
        // A BizException from the service propagates at once; any other failure is logged and
        // waits 30 seconds. After six such failures a BizException is thrown, so at most six calls
        // are made.
        int errorCount = 0;

        while (errorCount < MAX_ERROR_COUNT) {
            try {
                return remoteActionCallbackService.runningAck(callback);
            } catch (BizException e) {
                throw e;
            } catch (Exception e) {
                log.error("任务运行回调失败", e);
                errorCount++;
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException interruptedException) {
                    log.error("重试等待中断", interruptedException);
                }
            }
        }

        throw new BizException("任务运行回调失败");
    }

    public void jobCallback(JobCallback callback) throws BizException {
        WorkerJobRunnable runnable = this.runnings.getIfPresent(callback.getJobKey());
        if (Objects.isNull(runnable) || !runnable.isRunning()) {
            return;
        }

        int errorCount = 0;
        // Rechecks isRunning each round so retries stop once the job ends; after six failures it
        // returns without throwing, unlike runningAck.
        while (runnable.isRunning() && errorCount < MAX_ERROR_COUNT) {
            try {
                remoteActionCallbackService.jobCallback(callback);
                return;
            } catch (BizException e) {
                throw e;
            } catch (Exception e) {
                log.error("任务运行回调失败", e);
                errorCount++;
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException interruptedException) {
                    log.error("重试等待中断", interruptedException);
                }
            }
        }
    }

    public void cancelJob(JobKey key) {
        WorkerJobRunnable runnable = this.runnings.getIfPresent(key);
        if (Objects.isNull(runnable) || !runnable.isRunning()) {
            return;
        }

        // Cancel comes first; the invalidate then triggers the removal listener, which calls
        // stopAsync only if the runnable still reports running.
        runnable.cancel();
        this.runnings.invalidate(key);
    }

    public List<JobKey> findAllRunningJobs() {
        // A copy of the cache keys, holding every tracked key whether or not its runnable still
        // runs.
        return Lists.newArrayList(this.runnings.asMap().keySet());
    }

    public void clearJob(JobKey jobKey) {
        this.runnings.invalidate(jobKey);
    }

    @Override
    public boolean canConsumer() {
        // estimatedSize is approximate; with a max of 10, consumption is allowed while fewer than
        // about 10 entries are tracked.
        return this.runnings.estimatedSize() < this.scheduleProperties.getMaxJobSize();
    }
}
