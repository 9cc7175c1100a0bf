package cn.com.talrevex.linglong.client.cluster.zookeeper;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 封装zookeeper客户端连接。集群管理使用Hazelcast,此处只用于服务注册和发现
 */
@Configuration
@EnableConfigurationProperties({ZookeeperProperties.class})
public class ZookeeperConfiguration {

    /**
     * 流程(LK)管理：zookeeper客户端连接
     *
     * @param canalZookeeperProperties zookeeper properties
     * @param retryPolicy              ZK Retry Policy
     * @return zookeeper客户端
     */
    @Bean(initMethod = "start", destroyMethod = "close")
    public CuratorFramework curatorFramework(ZookeeperProperties canalZookeeperProperties, RetryPolicy retryPolicy) {
        // Spring calls start on creation and close on shutdown. Every path, including the
        // discovery root path, is relative to the namespace. A connection attempt waits up to 60
        // s.
        return CuratorFrameworkFactory.builder()
                .connectString(canalZookeeperProperties.getHosts())
                .retryPolicy(retryPolicy)
                .namespace(canalZookeeperProperties.getNamespace())
                .connectionTimeoutMs(60000)
                .build();
    }

    /**
     * 流程(LK)管理：zookeeper重试策略：间隔重试(ExponentialBackoffRetry)
     *
     * @param canalZookeeperProperties zookeeper properties
     * @return zookeeper重试策略
     */
    @Bean
    @ConditionalOnMissingBean
    public RetryPolicy retryPolicy(ZookeeperProperties canalZookeeperProperties) {
        // Each retry sleeps baseSleepTime times a random factor whose range doubles per attempt.
        // With 1000 ms, the third retry waits 1 to 7 s. Defining another RetryPolicy bean replaces
        // this one.
        return new ExponentialBackoffRetry(canalZookeeperProperties.getBaseSleepTime(), canalZookeeperProperties.getMaxRetries());
    }

}
