/*
 * Turns each info, warn or error call into a log record with a fresh UUID, the level and the
 * current time in milliseconds, then routes it. In test mode the record goes only to this class's
 * slf4j logger; otherwise it goes to the appender. In either mode it also goes to the
 * JobLogService when one has been set. The appender and job key are fixed at construction, while
 * test mode and the log service are set afterwards through their setters.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.service.logger.appender.JobLoggerAppender;
import cn.com.talrevex.wolf.utils.UUIDUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作业日志: 每一行交给appender, 测试模式下只写本地日志; 同时交给作业的日志同步Session
 */
public class JobLogger {

    private static final Logger log = LoggerFactory.getLogger(JobLogger.class);

    private final JobLoggerAppender jobLoggerAppender;

    private final JobKey jobKey;

    /**
     * Boxed flag: a null passed to setTest counts as false, because append compares it with
     * Boolean.TRUE.
     */
    private Boolean test = false;

    private JobLogService jobLogService;

    public JobLogger(JobLoggerAppender jobLoggerAppender, JobKey jobKey) {
        this.jobLoggerAppender = jobLoggerAppender;
        this.jobKey = jobKey;
    }

    public void setTest(Boolean test) {
        this.test = test;
    }

    public void setJobLogService(JobLogService jobLogService) {
        this.jobLogService = jobLogService;
    }

    public void info(String content) {
        append("INFO", content);
    }

    public void warn(String content) {
        append("WARN", content);
    }

    public void error(String content) {
        append("ERROR", content);
    }

    private void append(String level, String content) {
        JobLog jobLog = new JobLog();
        jobLog.setUuid(UUIDUtils.createUUID());
        jobLog.setLevel(level);
        jobLog.setLogContent(content);
        jobLog.setActionTime(System.currentTimeMillis());

        if (Boolean.TRUE.equals(test)) {
            log.info("[{}] {} {}", jobKey.key(), level, content);
        } else {
            jobLoggerAppender.acceptLog(jobKey, jobLog);
        }
        if (jobLogService != null) {
            jobLogService.acceptLog(jobKey, jobLog);
        }
    }
}
