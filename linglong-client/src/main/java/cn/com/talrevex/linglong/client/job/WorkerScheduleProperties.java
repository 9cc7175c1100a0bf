/*
 * Settings bound from the linglong.sdk.schedule prefix: a switch that is off by default, a maximum
 * job count of 16, and a map from job names to job classes.
 */
package cn.com.talrevex.linglong.client.job;

import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("linglong.sdk.schedule")
public class WorkerScheduleProperties {

    private boolean enable = false;

    private Integer maxJobSize = 16;

    private Map<String, Class<? extends AbstractJob>> jobs = Maps.newHashMap();
}
