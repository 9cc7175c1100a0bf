/*
 * Builds a Hazelcast client for Spring that finds cluster members through a discovery strategy
 * factory bean instead of fixed addresses. The outer class registers the managed context and
 * discovery beans. The nested configuration combines those beans with ClusterProperties into a
 * ClientConfig and creates the client named linglongHazelcastClient. The outer class then exposes
 * that client's lifecycle service and CP subsystem as beans, so those two beans can only be built
 * after the client exists.
 */
package cn.com.talrevex.linglong.client.cluster.hazelcast;

import cn.com.talrevex.linglong.client.cluster.ClusterProperties;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleService;
import com.hazelcast.cp.CPSubsystem;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;
import com.hazelcast.spring.context.SpringManagedContext;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastClientFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * hazelcast的配置类。
 * 这里借用spring boot的包及代码构造 linglong独有的client配置。
 */
@Configuration
public class HazelcastConfiguration {

    private static final Logger log = LoggerFactory.getLogger(HazelcastConfiguration.class);

    /**
     * spring 的上下文 key常量
     */
    public static final String SPRING_APPLICATION_CONTEXT_KEY = "applicationContext";

    /**
     * Set as the client's managed context so Spring can inject dependencies into objects that
     * Hazelcast creates.
     */
    @Bean
    public SpringManagedContext springManagedContext() {
        return new SpringManagedContext();
    }

    @Bean
    public ZookeeperDiscoveryStrategy zookeeperDiscoveryStrategy() {
        return new ZookeeperDiscoveryStrategy();
    }

    /**
     * This factory is wrapped in a DiscoveryStrategyConfig in clientConfig, which is how the
     * client obtains member addresses.
     */
    @Bean
    public DiscoveryStrategyFactory discoveryStrategyFactory() {
        return new ZookeeperDiscoveryStrategyFactory();
    }

    /**
     * The qualifier binds to whichever bean is named linglongHazelcastClient, whether the default
     * one below or one the application defines itself.
     */
    @Bean
    public LifecycleService lifecycleService(@Qualifier("linglongHazelcastClient") HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getLifecycleService();
    }

    @Bean
    public CPSubsystem cpSubsystem(@Qualifier("linglongHazelcastClient") HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getCPSubsystem();
    }

    @Configuration
    public static class HazelcastClientConfiguration {
        @Resource
        private ApplicationContext applicationContext;
        @Resource
        private ClusterProperties clusterProperties;

        /**
         * 把spring的上下文放入client的user context。
         * 通过zk服务发现工厂获得服务列表，从而连接上hz 服务集群
         */
        @Bean
        public ClientConfig clientConfig(DiscoveryStrategyFactory discoveryStrategyFactory, SpringManagedContext springManagedContext) {
            final ClientConfig clientConfig = new ClientConfig();

            // The client only joins members whose cluster name equals the configured group.
            clientConfig.setClusterName(clusterProperties.getGroup());
            clientConfig.setManagedContext(springManagedContext);
            // Code running inside the client can look up the Spring context under
            // SPRING_APPLICATION_CONTEXT_KEY.
            clientConfig.getUserContext().put(SPRING_APPLICATION_CONTEXT_KEY, applicationContext);

            // 关闭aws配置
            ClientNetworkConfig clientNetworkConfig = clientConfig.getNetworkConfig();
            clientNetworkConfig.getAwsConfig().setEnabled(false);
            clientNetworkConfig.setSmartRouting(true);
            clientNetworkConfig.setRedoOperation(true);

            // 定死client容器内参数
            clientConfig.setProperty("hazelcast.discovery.enabled", "true");
            clientConfig.setProperty("hazelcast.logging.type", "slf4j");
            clientConfig.setProperty("hazelcast.socket.client.bind.any", "false");
            clientConfig.setProperty("hazelcast.heartbeat.failuredetector.type", "deadline");
            // With the deadline detector, a 5 s interval and a 20 s limit, a connection is treated
            // as dead after about four missed heartbeats.
            clientConfig.setProperty("hazelcast.heartbeat.interval.seconds", "5");
            clientConfig.setProperty("hazelcast.max.no.heartbeat.seconds", "20");

            // Without this strategy entry, enabling discovery above would give the client no way
            // to find members.
            DiscoveryStrategyConfig strategyConfig = new DiscoveryStrategyConfig(discoveryStrategyFactory);

            clientNetworkConfig.getDiscoveryConfig().addDiscoveryStrategyConfig(strategyConfig);

            // Client sockets bind local ports 34700 to 34710, which is 11 ports, so firewall rules
            // can target this fixed range.
            clientNetworkConfig.setSmartRouting(true)
                    .addOutboundPortDefinition("34700-34710")
                    // 自动重试发起过，未处理的请求。
                    .setRedoOperation(true)
                    // 客户端连接超时5s
                    .setConnectionTimeout(5000);

            return clientConfig;
        }


        /**
         * Created only when no bean named linglongHazelcastClient exists, so an application can
         * supply its own client.
         */
        @Bean
        @ConditionalOnMissingBean(name = "linglongHazelcastClient")
        public HazelcastInstance linglongHazelcastClient(ClientConfig config) {
            return new HazelcastClientFactory(config).getHazelcastInstance();
        }


    }



}
