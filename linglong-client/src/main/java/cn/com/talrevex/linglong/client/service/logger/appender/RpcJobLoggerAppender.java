/*
 * Appender that hands each job log straight to RemoteWorkerLoggerService, with no buffering or
 * filtering of its own.
 */
package cn.com.talrevex.linglong.client.service.logger.appender;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.remoteservice.RemoteWorkerLoggerService;
import cn.com.talrevex.linglong.client.service.logger.JobLog;

import javax.annotation.Resource;

/**
 * 通过rpc来保存日志
 */
public class RpcJobLoggerAppender implements JobLoggerAppender{
    /**
     * Filled in by Spring injection, so the appender must be a container-managed bean; built with
     * plain new outside Spring, this stays null.
     */
    @Resource
    private RemoteWorkerLoggerService remoteWorkerLoggerService;

    @Override
    public void acceptLog(JobKey jobKey, JobLog jobLog) {
        // Any exception from the remote call reaches the caller of acceptLog.
        remoteWorkerLoggerService.acceptLog(jobKey,jobLog);
    }
}
