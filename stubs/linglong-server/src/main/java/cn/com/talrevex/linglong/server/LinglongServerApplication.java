// Stand-in for the linglong scheduler (not the real server): an embedded ZooKeeper, a Hazelcast member registered
// in it under "linglong", and the scheduler's HTTP API, with everything held in memory.
package cn.com.talrevex.linglong.server;

import cn.com.talrevex.linglong.client.cluster.ClusterProperties;
import cn.com.talrevex.linglong.client.cluster.hazelcast.ZookeeperDiscoveryStrategy;
import cn.com.talrevex.linglong.client.cluster.hazelcast.ZookeeperDiscoveryStrategyFactory;
import cn.com.talrevex.linglong.client.cluster.zookeeper.ZookeeperConfiguration;

import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.curator.test.TestingServer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@EnableConfigurationProperties(ClusterProperties.class)
@Import(ZookeeperConfiguration.class)
public class LinglongServerApplication {

    public static void main(String[] args) {
        start(args);
    }

    /**
     * Reads linglong-server.properties, so a host's application.properties on the same class path is not taken.
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(LinglongServerApplication.class)
                .properties("spring.config.name=linglong-server")
                .run(args);
    }

    /**
     * Starts on free ports, for a test that runs the stand-in beside its client.
     */
    public static ConfigurableApplicationContext startOnFreePorts() throws IOException {
        return start("--server.port=0", "--linglong.server.zookeeper-port=" + freePort(),
                "--linglong.server.hazelcast-port=" + freePort());
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Bean(destroyMethod = "close")
    public TestingServer zookeeperServer(@Value("${linglong.server.zookeeper-port}") int port) throws Exception {
        return new TestingServer(port);
    }

    @Bean
    public ZookeeperDiscoveryStrategy zookeeperDiscoveryStrategy() {
        return new ZookeeperDiscoveryStrategy();
    }

    @Bean
    public ZookeeperDiscoveryStrategyFactory discoveryStrategyFactory() {
        return new ZookeeperDiscoveryStrategyFactory();
    }

    /**
     * The member registers itself in ZooKeeper through the client's ZookeeperDiscoveryStrategy, in member mode.
     */
    @Bean(destroyMethod = "shutdown")
    public HazelcastInstance hazelcastInstance(TestingServer zookeeperServer, ZookeeperDiscoveryStrategyFactory factory,
                                               ClusterProperties clusterProperties,
                                               @Value("${linglong.server.hazelcast-port}") int port) {
        Config config = new Config();
        config.setClusterName(clusterProperties.getGroup());
        config.setProperty("hazelcast.discovery.enabled", "true");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // a single member has no other member to wait for
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = config.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        join.getDiscoveryConfig().addDiscoveryStrategyConfig(new DiscoveryStrategyConfig(factory));
        return Hazelcast.newHazelcastInstance(config);
    }
}
