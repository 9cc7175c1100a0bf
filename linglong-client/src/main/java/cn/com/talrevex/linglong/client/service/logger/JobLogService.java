/*
 * Passes job log lines and session releases to JobLogSessionService, and has it scan for expired
 * sessions five seconds after each previous scan finishes. It keeps no state of its own.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;

import javax.annotation.Resource;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * 作业日志与操作面板日志同步Session的衔接
 */
public class JobLogService {

    @Resource
    private JobLogSessionService jobLogSessionService;

    public void acceptLog(JobKey jobKey, JobLog jobLog) {
        jobLogSessionService.acceptLog(jobKey, jobLog);
    }

    public void releaseLog(JobKey jobKey) {
        jobLogSessionService.releaseLog(jobKey);
    }

    /**
     * 每5秒扫描过期Session
     */
    @Scheduled(fixedDelay = 5000)
    public void scanSession() {
        jobLogSessionService.scanSession();
    }
}
