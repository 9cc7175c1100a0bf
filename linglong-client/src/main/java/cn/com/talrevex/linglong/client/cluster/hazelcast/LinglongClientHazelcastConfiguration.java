/*
 * Builds a Hazelcast client that finds cluster members through a ZooKeeper-backed discovery
 * strategy instead of fixed addresses. The outer configuration exposes the strategy and its
 * factory as beans. The nested configuration wraps that factory in a DiscoveryStrategyConfig
 * inside a ClientConfig named after the configured group, and switches discovery on by property.
 * The finished ClientConfig then feeds the client instance bean. The Spring application context is
 * set as the managed context and is also stored in the user context under a fixed key.
 */
package cn.com.talrevex.linglong.client.cluster.hazelcast;

import cn.com.talrevex.linglong.client.cluster.ClusterProperties;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;
import com.hazelcast.spring.context.SpringManagedContext;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 灵珑客户端集群配置
 */
@Configuration
public class LinglongClientHazelcastConfiguration {

    private static final Logger log = LoggerFactory.getLogger(LinglongClientHazelcastConfiguration.class);

    /**
     * 应用容器键
     */
    public static final String SPRING_APPLICATION_CONTEXT_KEY = "applicationContext";

    /**
     * 基于zookeeper的服务注册和发现
     *
     * @return zookeeper
     */
    @Bean
    public ZookeeperDiscoveryStrategy zookeeperDiscoveryStrategy() {
        return new ZookeeperDiscoveryStrategy();
    }

    /**
     * 服务注册和发现对象工厂策略
     *
     * @return 服务注册发现办工厂模式
     */
    @Bean
    public DiscoveryStrategyFactory discoveryStrategyFactory() {
        return new ZookeeperDiscoveryStrategyFactory();
    }

    @Configuration
    public static class HazelcastClientConfiguration {

        @Resource
        private ApplicationContext applicationContext;
        @Resource
        private ClusterProperties clusterProperties;

        /**
         * 客户端(job node)配置，使用zookeeper discovery strategy(discoveryStrategyFactory)
         *
         * @param discoveryStrategyFactory 服务注册发现办工厂模式
         * @return 灵珑(linglong)配置
         */
        @Bean
        public ClientConfig clientConfig(DiscoveryStrategyFactory discoveryStrategyFactory) {
            // Lets Hazelcast apply Spring injection to @SpringAware objects that the client
            // creates or deserializes.
            SpringManagedContext springManagedContext = new SpringManagedContext(applicationContext);

            ClientConfig clientConfig = new ClientConfig();
            // The cluster name must equal the members' cluster name, or the members refuse the
            // client connection.
            clientConfig.setClusterName(clusterProperties.getGroup());
            clientConfig.setManagedContext(springManagedContext);
            // Code with access to the client's user context can reach the Spring context under
            // SPRING_APPLICATION_CONTEXT_KEY.
            clientConfig.getUserContext().put(SPRING_APPLICATION_CONTEXT_KEY, applicationContext);

            // This is a live reference into clientConfig, so every later change to networkConfig
            // lands in the returned config.
            ClientNetworkConfig networkConfig = clientConfig.getNetworkConfig();
            //关闭aws发现
            networkConfig.getAwsConfig().setEnabled(false);
            //智能路由
            networkConfig.setSmartRouting(true);
            //断网重连
            networkConfig.setRedoOperation(true);

            //属性：客户端集群发现
            clientConfig.setProperty("hazelcast.discovery.enabled", "true");
            //属性：日志类型
            clientConfig.setProperty("hazelcast.logging.type", "slf4j");
            //属性：客户端集群通信套接字，是否绑定全部网卡地址
            clientConfig.setProperty("hazelcast.socket.client.bind.any", "false");
            //属性：心跳错误类型
            clientConfig.setProperty("hazelcast.heartbeat.failuredetector.type", "deadline");
            //属性：心跳间隔(秒)
            clientConfig.setProperty("hazelcast.heartbeat.interval.seconds", "5");
            //属性：最大无心跳时间(秒)
            clientConfig.setProperty("hazelcast.max.no.heartbeat.seconds", "20");

            //集群发现策略
            DiscoveryStrategyConfig discoveryStrategyConfig = new DiscoveryStrategyConfig(discoveryStrategyFactory);
            // The strategy is only consulted because hazelcast.discovery.enabled is set to true
            // above.
            networkConfig.getDiscoveryConfig().addDiscoveryStrategyConfig(discoveryStrategyConfig);

            // Client sockets bind to local ports 34700 through 34710, which is eleven ports, and a
            // connection attempt gives up after 5000 ms. The smart-routing and redo settings
            // repeat the earlier ones.
            networkConfig
                    .setSmartRouting(true)
                    .addOutboundPortDefinition("34700-34710")
                    .setRedoOperation(true)
                    .setConnectionTimeout(5000);

            return clientConfig;
        }

        /**
         * 灵珑(linglong)客户端
         *
         * @param config 灵珑(linglong)配置
         * @return HazelcastInstance
         */
        @Bean
        @ConditionalOnMissingBean(name = "linglongHazelcastClient")
        public HazelcastInstance linglongHazelcastClient(ClientConfig config) {
            // The client is created and connects when this bean is built, so a ZooKeeper or
            // cluster failure surfaces during context startup.
            return new HazelcastClientFactory(config).getHazelcastInstance();
        }

    }

}
