/*
 * Creates the Curator client used only for ZooKeeper service registration and discovery. The
 * connection string, namespace and backoff settings come from ZookeeperProperties. Any other
 * RetryPolicy bean replaces the default one. Spring calls start when the client bean is created
 * and close at shutdown, so consumers receive a client that is already started.
 */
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
     * zookeeper客户端连接
     *
     * @param zookeeperProperties zookeeper properties
     * @param retryPolicy              ZK Retry Policy
     * @return zookeeper客户端
     */
    @Bean(initMethod = "start", destroyMethod = "close")
    public CuratorFramework curatorFramework(ZookeeperProperties zookeeperProperties, RetryPolicy retryPolicy) {
        // The namespace prefixes every path this client touches. The connection timeout is 60000
        // ms, which is 60 seconds.
        return CuratorFrameworkFactory.builder()
                .connectString(zookeeperProperties.getHosts())
                .retryPolicy(retryPolicy)
                .namespace(zookeeperProperties.getNamespace())
                .connectionTimeoutMs(60000)
                .build();
    }

    /**
     * zookeeper重试策略：间隔重试(ExponentialBackoffRetry)
     *
     * @param zookeeperProperties zookeeper properties
     * @return zookeeper重试策略
     */
    @Bean
    @ConditionalOnMissingBean
    public RetryPolicy retryPolicy(ZookeeperProperties zookeeperProperties) {
        // Each retry sleeps for a randomized, growing multiple of the base sleep time, and it
        // gives up after maxRetries attempts.
        return new ExponentialBackoffRetry(zookeeperProperties.getBaseSleepTime(), zookeeperProperties.getMaxRetries());
    }

}
