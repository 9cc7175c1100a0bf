package cn.com.talrevex.linglong.client.job;

import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 定时任务配置
 */
@ConfigurationProperties("linglong.sdk.schedule")
@Data
public class ScheduleProperties {

    /**
     * 是否开启定时任务
     */
    private boolean enable = false;


    /**
     * 是否测试模式
     */
    private Boolean testModel = false;

    /**
     * job最大数量
     */
    private Integer maxJobSize = 16;

    /**
     * 定时任务列表
     */
    private Map<String, Class<? extends AbstractJob>> jobs = Maps.newHashMap();


}
