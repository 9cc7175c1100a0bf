/*
 * Contract for sinks that receive a job's log entries, each paired with the JobKey it belongs to.
 */
package cn.com.talrevex.linglong.client.service.logger.appender;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.service.logger.JobLog;

public interface JobLoggerAppender {

    void acceptLog(JobKey jobKey,JobLog jobLog);
}
