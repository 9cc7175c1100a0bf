/*
 * Runs the worker's job-fetch loop on a Guava service thread, alongside a separate heartbeat
 * thread. Both start when the main context is refreshed. The heartbeat reports to the remote
 * status service every five seconds and keeps isLink in step with whether the last call succeeded.
 * The fetch loop asks the remote endpoint for a job only while every JobConsumerAssert allows it
 * and isLink is true, and hands each job it gets to the schedule manager. When the context closes,
 * the consumer stops the loop, interrupts the heartbeat and tells the remote side the worker has
 * stopped.
 */
package cn.com.talrevex.linglong.client.job.consumer;

import cn.com.talrevex.boot.event.ContextClosingEvent;
import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.linglong.client.constant.JobInvokeType;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.params.JobInvokerParams;
import cn.com.talrevex.linglong.client.job.jobs.WorkerScheduleJobManager;
import cn.com.talrevex.linglong.client.remoteservice.RemoteWorkerStatusService;
import cn.com.talrevex.linglong.client.service.channel.JobInvoker;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class WorkerJobConsumer extends AbstractExecutionThreadService {

    @Resource
    private List<JobConsumerAssert> jobConsumerAsserts;

    @Resource
    private WorkerScheduleJobManager workerScheduleJobManager;

    @Resource
    private RemoteWorkerStatusService remoteWorkerStatusService;

    @Resource
    @CanAccessInsideNetwork
    private RestTemplate linglongFetchJobRestTemplate;

    @Value("${spring.application.name}")
    private String appName;

    @Value("${server.port}")
    private int port;

    /**
     * Becomes true after a successful heartbeat and false after a failed one; run() pauses
     * fetching while it is false.
     */
    private final AtomicBoolean isLink = new AtomicBoolean(false);

    /**
     * Has the form localIp:port and is set in init before any heartbeat or stop call uses it.
     */
    private String workerId;

    private Thread heartbeat;

    @PostConstruct
    public void init() {
        workerId = NetUtils.getLocalIp() + ":" + port;
    }

    @EventListener(MainContextRefreshedEvent.class)
    public void startConsumer() {
        this.startAsync();
        heartbeat = new Thread(() -> {
            // Blocks until the service reaches running, so the loop's isRunning check does not end
            // the thread at once.
            this.awaitRunning();
            while (isRunning()) {
                try {
                    remoteWorkerStatusService.heartbeat(appName, workerId);
                    // compareAndSet logs only on the change from unlinked to linked, not on every
                    // beat.
                    if (isLink.compareAndSet(false, true)) {
                        log.info("调度器通信建立完成");
                    }
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    log.error("心跳检查失败", e);
                    // Clearing the flag makes run() stop fetching until a later heartbeat
                    // succeeds.
                    isLink.set(false);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        break;
                    }
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive on its own.
        heartbeat.setDaemon(true);
        heartbeat.setName("linglong.client.heartbeat");
        heartbeat.setPriority(Thread.MAX_PRIORITY);
        heartbeat.start();
    }

    @EventListener(ContextClosingEvent.class)
    public void preDestroy() {
        log.info("任务消费者关闭");
        // awaitTerminated blocks until run() returns, so the stop report below comes after
        // fetching has ended.
        if (isRunning()) {
            this.stopAsync();
            this.awaitTerminated();
        }
        heartbeat.interrupt();
        remoteWorkerStatusService.stopWorker(appName, workerId);
    }

    @Override
    protected void startUp() {
        log.info("Worker job fetch starting.");
    }

    @Override
    public void run() {
        while (isRunning()) {
            try {
                // While any gate refuses, the loop waits three seconds in one-second steps and
                // checks isRunning at each step, so a stop is noticed within about a second.
                if (!canRunJob()) {
                    int retryTime = 3;
                    for (int i = 0; i < retryTime; i++) {
                        if (!isRunning()) {
                            return;
                        }
                        Thread.sleep(1000);
                    }
                    continue;
                }
                // With no heartbeat link, the loop waits three seconds before checking again.
                if (!isLink.get()){
                    Thread.sleep(3000);
                    continue;
                }

                JobInvokerParams params = new JobInvokerParams();
                params.setAppId(appName);
                JobInvoker invoker = linglongFetchJobRestTemplate.postForObject("http://linglong/worker/fetch/requestJobInvoker", params, JobInvoker.class);
                // A null response means no job was handed out, and the loop polls again right
                // away.
                if (Objects.isNull(invoker)) {
                    continue;
                }
                // A failure while submitting one job is logged and does not end the loop.
                try {
                    JobKey jobKey = new JobKey(JobInvokeType.ACTION, invoker.getHistoryId());
                    workerScheduleJobManager.submitScheduleJob(jobKey, invoker.getJobLevel());
                } catch (Exception e) {
                    log.error("任务运行失败", e);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.error("任务消费异常", e);
            }
        }
        // The thread's interrupt flag is left set on exit, whether the loop ended by a stop or by
        // an interruption.
        if (!Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true only if every gate allows it, so an empty list allows fetching; it stops at the
     * first refusal.
     */
    private boolean canRunJob() {
        for (JobConsumerAssert consumerAssert : jobConsumerAsserts) {
            if (!consumerAssert.canConsumer()) {
                return false;
            }
        }
        return true;
    }
}
