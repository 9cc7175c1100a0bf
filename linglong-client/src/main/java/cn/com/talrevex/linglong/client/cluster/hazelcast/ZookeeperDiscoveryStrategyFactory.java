/*
 * Gives Hazelcast a ZooKeeper discovery strategy that Spring has already built, instead of letting
 * Hazelcast construct one. Every newDiscoveryStrategy call returns the same injected instance and
 * only resets its discovery node, so that instance holds the node from the latest call.
 */
package cn.com.talrevex.linglong.client.cluster.hazelcast;

import com.hazelcast.config.properties.PropertyDefinition;
import com.hazelcast.logging.ILogger;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.DiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Resource;

/**
 * 把spring管理的zookeeper发现策略交给hazelcast
 */
public class ZookeeperDiscoveryStrategyFactory implements DiscoveryStrategyFactory {

    /**
     * Injected by Spring, so the factory must be processed by Spring before Hazelcast calls it.
     */
    @Resource
    private ZookeeperDiscoveryStrategy zookeeperDiscoveryStrategy;

    @Override
    public Class<? extends DiscoveryStrategy> getDiscoveryStrategyType() {
        return ZookeeperDiscoveryStrategy.class;
    }

    /**
     * discoveryNode is null in a client and the member's own node in a member.
     */
    @Override
    public DiscoveryStrategy newDiscoveryStrategy(DiscoveryNode discoveryNode, ILogger logger, Map<String, Comparable> properties) {
        zookeeperDiscoveryStrategy.setDiscoveryNode(discoveryNode);
        return zookeeperDiscoveryStrategy;
    }

    @Override
    public Collection<PropertyDefinition> getConfigurationProperties() {
        // Declares no configurable properties for Hazelcast to accept.
        return Collections.emptyList();
    }
}
