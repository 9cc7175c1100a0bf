/*
 * The context of one execution: task properties live as Properties entries, alongside the fire
 * time, the key, the rendered script and the logger. WorkerJobRunnable also hands it to
 * ConfigRender as the source of placeholder values.
 */
package cn.com.talrevex.linglong.client.job.jobs;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.service.logger.JobLogger;

import java.util.Date;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * 作业的上下文: 任务属性配置, 以及本次执行的信息
 */
@Getter
@Setter
public class JobContext extends Properties {

    /** 触发时间 */
    private Date time;

    private JobKey jobKey;

    /** 渲染后的脚本 */
    private String script;

    /**
     * Transient, so Java serialization of the context leaves the logger out.
     */
    private transient JobLogger logger;
}
