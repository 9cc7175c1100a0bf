/*
 * Registers the beans that turn a host Spring Boot application into a linglong worker. These are a
 * load-balanced RestTemplate for reaching the server by service name, a Velocity engine, a per-use
 * ConfigRender, and an optional CPU monitor. The imports bring in the ZooKeeper, Hazelcast,
 * job-log and worker-logger configurations and the web exception handler. Job fetching and
 * execution beans are added only when linglong.sdk.schedule.enable is true. The class is ordered
 * before Spring Boot's Hazelcast auto-configuration, so the SDK's own Hazelcast configuration is
 * processed first.
 */
package cn.com.talrevex.linglong.client;

import cn.com.talrevex.linglong.client.cluster.ClusterProperties;
import cn.com.talrevex.linglong.client.cluster.hazelcast.HazelcastConfiguration;
import cn.com.talrevex.linglong.client.cluster.zookeeper.ZookeeperConfiguration;
import cn.com.talrevex.linglong.client.exception.WebExceptionHandle;
import cn.com.talrevex.linglong.client.job.ScheduleProperties;
import cn.com.talrevex.linglong.client.job.consumer.WorkerJobConsumer;
import cn.com.talrevex.linglong.client.job.jobs.WorkerJobRunnable;
import cn.com.talrevex.linglong.client.job.jobs.WorkerScheduleJobManager;
import cn.com.talrevex.linglong.client.job.render.ConfigRender;
import cn.com.talrevex.linglong.client.monitor.CpuInfoService;
import cn.com.talrevex.linglong.client.monitor.MonitorProperties;
import cn.com.talrevex.linglong.client.service.logger.JobLogConfiguration;
import cn.com.talrevex.linglong.client.service.logger.WorkerLoggerConfiguration;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.CommonsLogLogChute;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

/**
 * Worker SDK的自动配置: 宿主应用只需配置与作业类即可成为linglong的worker
 */
@Configuration
@EnableScheduling
@AutoConfigureBefore(HazelcastAutoConfiguration.class)
@EnableConfigurationProperties({WorkerSdkProperties.class, ScheduleProperties.class, MonitorProperties.class, ClusterProperties.class})
@Import({ZookeeperConfiguration.class, HazelcastConfiguration.class, JobLogConfiguration.class, WorkerLoggerConfiguration.class, WebExceptionHandle.class})
public class WorkerSdkAutoConfiguration {

    /**
     * 通过服务名linglong拉取任务
     */
    @Bean
    @LoadBalanced
    @CanAccessInsideNetwork
    public RestTemplate linglongFetchJobRestTemplate() {
        // Load-balanced, so the host part of a URL is a discovery service name such as linglong,
        // resolved to a registered instance.
        return new RestTemplate();
    }

    @Bean
    public VelocityEngine velocityEngine() {
        VelocityEngine velocityEngine = new VelocityEngine();
        // Velocity's own log goes to commons-logging (Spring's bridge to slf4j), not to a velocity.log file.
        velocityEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, CommonsLogLogChute.class.getName());
        // init comes after setProperty because the engine reads its settings when it initialises.
        velocityEngine.init();
        return velocityEngine;
    }

    /**
     * 每个作业使用自己的渲染缓存
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public ConfigRender configRender() {
        // Prototype scope: each getBean call, as in WorkerJobRunnable.renderScript, gets a new
        // render with its own cache.
        return new ConfigRender();
    }

    // Created only when linglong.sdk.monitor.enable is true; a missing property leaves no bean.
    @Bean
    @ConditionalOnProperty(prefix = "linglong.sdk.monitor", name = "enable", havingValue = "true")
    public CpuInfoService cpuInfoService() {
        return new CpuInfoService();
    }

    // Without linglong.sdk.schedule.enable set to true, the worker has no consumer, manager or
    // runnable, so it fetches and runs no jobs.
    @Configuration
    @ConditionalOnProperty(prefix = "linglong.sdk.schedule", name = "enable", havingValue = "true")
    public static class ScheduleConfiguration {

        @Bean
        public WorkerJobConsumer workerJobConsumer() {
            return new WorkerJobConsumer();
        }

        @Bean
        public WorkerScheduleJobManager workerScheduleJobManager() {
            return new WorkerScheduleJobManager();
        }

        @Bean
        @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
        public WorkerJobRunnable workerJobRunnable() {
            // Prototype because each execution holds its own key, level and job, and a Guava
            // service can be started only once.
            return new WorkerJobRunnable();
        }
    }
}
