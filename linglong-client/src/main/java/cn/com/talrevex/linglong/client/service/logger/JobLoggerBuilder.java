/*
 * Creates a JobLogger for one job key, wiring in the injected appender and log service and copying
 * the worker's test-model setting onto it.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.WorkerSdkProperties;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.service.logger.appender.JobLoggerAppender;

import javax.annotation.Resource;

public class JobLoggerBuilder {

    @Resource
    private WorkerSdkProperties workerSdkProperties;
    @Resource
    private JobLoggerAppender jobLoggerAppender;
    @Resource
    private JobLogService jobLogService;

    public JobLogger getJobLogger(JobKey jobKey){
        // Builds a new logger on every call; nothing is cached per job key.
        JobLogger jobLogger = new JobLogger(jobLoggerAppender, jobKey);
        jobLogger.setTest(workerSdkProperties.getTestModel());
        jobLogger.setJobLogService(jobLogService);
        return jobLogger;
    }
}
