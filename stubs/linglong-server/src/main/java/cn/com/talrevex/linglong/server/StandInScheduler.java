// Stand-in for the linglong scheduler: queues runs for the workers, takes their acks, results, logs and heartbeats.
package cn.com.talrevex.linglong.server;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.linglong.client.domain.dto.JobInvokerInfoDto;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.dto.JobLogDto;
import cn.com.talrevex.linglong.client.domain.params.ApiResolver;
import cn.com.talrevex.linglong.client.domain.params.JobCallback;
import cn.com.talrevex.linglong.client.domain.params.JobInvokerParams;
import cn.com.talrevex.linglong.client.domain.params.JobLogSearchParams;
import cn.com.talrevex.linglong.client.domain.params.JobRunningCallback;
import cn.com.talrevex.linglong.client.domain.responce.RunJobResult;
import cn.com.talrevex.linglong.client.remoteservice.RemoteActionCallbackService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobLogApiService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteWorkerLoggerService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteWorkerStatusService;
import cn.com.talrevex.linglong.client.service.channel.JobInvoker;
import cn.com.talrevex.linglong.client.service.channel.JobLevel;
import cn.com.talrevex.linglong.client.service.logger.JobLog;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class StandInScheduler implements RemoteActionCallbackService, RemoteWorkerStatusService,
        RemoteWorkerLoggerService, RemoteJobLogApiService {

    private final AtomicLong historySequence = new AtomicLong(1000);
    private final Map<Long, History> histories = new ConcurrentHashMap<>();
    private final Map<String, BlockingQueue<JobInvoker>> queues = new ConcurrentHashMap<>();
    /** worker id -> RUNNING or STOPPED */
    private final Map<String, String> workers = new ConcurrentHashMap<>();
    private final List<ApiResolver> apiCalls = new CopyOnWriteArrayList<>();

    @Data
    public static class History {
        private final StandInData.Job job;
        private final Date fireTime;
        private String address;
        private Boolean success;
        private String message;
        /** every runningAck for this run, refused ones included */
        private int acks;
        private final List<JobLog> logs = new CopyOnWriteArrayList<>();
    }

    public RunJobResult runJob(StandInData.Job job, Date fireTime) {
        long historyId = historySequence.incrementAndGet();
        histories.put(historyId, new History(job, fireTime));
        JobInvoker invoker = new JobInvoker();
        invoker.setHistoryId(historyId);
        invoker.setJobLevel(JobLevel.NORMAL);
        invoker.setAppId(job.getAppId());
        queue(job.getAppId()).add(invoker);
        log.info("任务{}排队, historyId={}", job.getId(), historyId);
        RunJobResult result = new RunJobResult();
        result.setHistoryId(historyId);
        return result;
    }

    private BlockingQueue<JobInvoker> queue(String appId) {
        return queues.computeIfAbsent(appId, key -> new LinkedBlockingQueue<>());
    }

    /**
     * Waits up to a second for a run, so an idle worker does not poll in a tight loop.
     */
    public JobInvoker requestJobInvoker(JobInvokerParams params) throws InterruptedException {
        return queue(params.getAppId()).poll(1, TimeUnit.SECONDS);
    }

    public History history(Long historyId) {
        return histories.get(historyId);
    }

    public Map<String, String> getWorkers() {
        return workers;
    }

    public List<ApiResolver> getApiCalls() {
        return apiCalls;
    }

    @Override
    public synchronized JobInvokerInfoDto runningAck(JobRunningCallback callback) throws BizException {
        History history = histories.get(callback.getJobKey().getHistoryId());
        if (history != null) {
            history.setAcks(history.getAcks() + 1);
        }
        if (history == null || history.getAddress() != null) {
            throw new BizException("执行记录不存在或已确认:" + callback.getJobKey().key());
        }
        history.setAddress(callback.getAddress());
        JobInvokerInfoDto info = new JobInvokerInfoDto();
        info.setRunType(history.getJob().getRunType());
        info.setFireTime(history.getFireTime());
        info.setScript(history.getJob().getScript());
        info.setProperties(history.getJob().getProperties());
        return info;
    }

    @Override
    public void jobCallback(JobCallback callback) {
        History history = histories.get(callback.getJobKey().getHistoryId());
        if (history != null) {
            history.setMessage(callback.getMessage());
            history.setSuccess(callback.getSuccess());
        }
        log.info("任务结果 {}: success={} message={}", callback.getJobKey().key(), callback.getSuccess(), callback.getMessage());
    }

    @Override
    public void heartbeat(String space, String appId) {
        workers.put(appId, "RUNNING");
    }

    @Override
    public void stopWorker(String space, String appId) {
        workers.put(appId, "STOPPED");
        log.info("Worker {} ({}) 已停止", appId, space);
    }

    @Override
    public void acceptLog(JobKey jobKey, JobLog jobLog) {
        History history = histories.get(jobKey.getHistoryId());
        if (history != null) {
            history.getLogs().add(jobLog);
        }
        log.info("[{}] {} {}", jobKey.key(), jobLog.getLevel(), jobLog.getLogContent());
    }

    @Override
    public List<JobLogDto> findJobLogs(JobLogSearchParams params) {
        History history = histories.get(params.getHistoryId());
        if (history == null) {
            return Collections.emptyList();
        }
        return history.getLogs().stream()
                .skip((long) (params.getPageNo() - 1) * params.getPageSize())
                .limit(params.getPageSize())
                .map(jobLog -> {
                    JobLogDto dto = new JobLogDto();
                    dto.setHistoryId(params.getHistoryId());
                    dto.setLevel(jobLog.getLevel());
                    dto.setLogContent(jobLog.getLogContent());
                    dto.setActionTime(jobLog.getActionTime());
                    return dto;
                }).collect(Collectors.toList());
    }

    @Override
    public void accept(ApiResolver apiResolver) {
        apiCalls.add(apiResolver);
        log.info("Api调用: {}", apiResolver);
    }
}
