/*
 * Remote calls for job logs: uploading one log entry under a job key, and fetching pages of logs
 * that match search parameters.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.dto.JobLogDto;
import cn.com.talrevex.linglong.client.domain.params.JobLogSearchParams;
import cn.com.talrevex.linglong.client.service.logger.JobLog;

import java.util.List;

/**
 * Gives no client name itself; the package annotation carries "linglong".
 */
@AdvancedFeignClient
public interface RemoteWorkerLoggerService {
    /**
     * 日志上传
     */
    void acceptLog(JobKey jobKey, JobLog jobLog);

    /**
     * 分页检索检索
     */
    List<JobLogDto> findJobLogs(JobLogSearchParams jobLogSearchParams);
}
