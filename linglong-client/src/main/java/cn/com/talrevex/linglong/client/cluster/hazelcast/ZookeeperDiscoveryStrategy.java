/*
 * Registers this process as a Curator service instance in ZooKeeper and turns the instances
 * registered under the name "linglong" into Hazelcast discovery nodes. start() must run first,
 * because it builds the ServiceDiscovery that discoverNodes, members and
 * findServiceInstanceByMember query. destroy() unregisters the instance only when a discovery node
 * was set, and it always closes the discovery. When setDiscoveryNode was called before start, the
 * registered address and Hazelcast port come from that node. Otherwise the registered address is
 * the local IP and no Hazelcast port is set.
 */
package cn.com.talrevex.linglong.client.cluster.hazelcast;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.linglong.client.cluster.zookeeper.ZookeeperProperties;
import cn.com.talrevex.linglong.client.utils.IOUtils;

import com.google.common.collect.Lists;
import com.hazelcast.cluster.Address;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.DiscoveryStrategy;
import com.hazelcast.spi.discovery.SimpleDiscoveryNode;
import com.hazelcast.spi.partitiongroup.PartitionGroupStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ZookeeperDiscoveryStrategy implements DiscoveryStrategy {


    private static final Logger log = LoggerFactory.getLogger(ZookeeperDiscoveryStrategy.class);

    @Resource
    private CuratorFramework curatorFramework;

    @Resource
    private ZookeeperProperties zookeeperProperties;
    @Value("${spring.application.name}")
    private String appName;
    @Value("${server.port}")
    private int httpServerPort;

    /**
     * Stays null unless setDiscoveryNode is called, and that null marks the client-side case.
     */
    private DiscoveryNode discoveryNode;
    private ServiceDiscovery<Node> serviceDiscovery;
    private ServiceInstance<Node> serviceInstance;


    /**
     * Must be called before start() for the member address and port to be used in registration.
     */
    void setDiscoveryNode(DiscoveryNode discoveryNode) {
        this.discoveryNode = discoveryNode;
    }

    private boolean isMember() {
        // non-null implies the current node represents a real hazelcast member
        return discoveryNode != null;
    }


    /**
     * Returns null until start() has built the instance.
     */
    public ServiceInstance<Node> getThisServiceInstance() {
        return serviceInstance;
    }

    /**
     * Returns null until start() has run, and the query methods below need it to be set.
     */
    public ServiceDiscovery<Node> getServiceDiscovery() {
        return serviceDiscovery;
    }

    @Override
    public void start() {
        try {
            // The base path is resolved under the Curator client's namespace, so instances live at
            // namespace plus root path.
            ServiceDiscoveryBuilder<Node> builder = ServiceDiscoveryBuilder
                    .builder(Node.class)
                    .basePath(zookeeperProperties.getRootPath())
                    .client(curatorFramework);

            // build the service instance registered for this node
            prepareServiceInstance();

            // Because thisInstance is set, serviceDiscovery.start() registers this instance in
            // ZooKeeper.
            builder.thisInstance(serviceInstance);

            serviceDiscovery = builder.build();
            serviceDiscovery.start();
        } catch (Exception e) {
            // Any failure in building, registering or starting is rethrown unchecked with the
            // cause attached.
            throw new IllegalStateException("Error while talking to ZooKeeper. ", e);
        }
    }

    /**
     * Builds service instance to be registered on ZooKeeper
     *
     */
    private void prepareServiceInstance() throws Exception {
        Node payload = new Node();

        // This is the fallback for non-members; in that case hzPort is never set on the payload.
        String address = NetUtils.getLocalIp();
        if (isMember()){
            Address privateAddress = discoveryNode.getPrivateAddress();
            address = privateAddress.getHost();
            payload.setHzPort(privateAddress.getPort());
        }
        // Every instance registers with the same fixed weight of 100.
        payload.setWeight(100);

        // The id is host plus HTTP port, for example host:8080, so two processes on one host with
        // the same HTTP port get the same id.
        serviceInstance = ServiceInstance.<Node>builder()
                .id(address + ":" + httpServerPort)
                .uriSpec(new UriSpec("{scheme}://{address}:{port}"))
                .address(address)
                .port(httpServerPort)
                .name(appName)
                .payload(payload)
                .build();
    }

    @Override
    public Iterable<DiscoveryNode> discoverNodes() {
        List<DiscoveryNode> nodes = Lists.newArrayList();
        try {
            // Queries the fixed service name "linglong", not appName. The Hazelcast port is read
            // from the payload's hzPort, not from the registered HTTP port.
            Collection<ServiceInstance<Node>> instances = serviceDiscovery.queryForInstances("linglong");
            for (ServiceInstance<Node> instance : instances) {
                String host = instance.getAddress();
                int port = instance.getPayload().getHzPort();
                Address address = new Address(host, port);
                SimpleDiscoveryNode node = new SimpleDiscoveryNode(address);
                nodes.add(node);
            }
        } catch (InterruptedException e) {
            // reset the interrupt flag
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before wrapping, so callers further up still see the
            // interruption.
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        } catch (Exception e) {
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        }

        // When no instances are registered, this returns an empty list.
        return nodes;
    }

    /**
     * Queries all registered instances of the given service name
     *
     * @param hostGroup service name
     * @return registered instances
     */
    public Collection<ServiceInstance<Node>> members(String hostGroup) {
        try {
            return serviceDiscovery.queryForInstances(hostGroup);
        } catch (Exception e) {
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        }
    }

    /**
     * Queries a single registered instance by service name and instance id
     *
     * @param hostGroup service name
     * @param address   instance id
     * @return the instance, or null if not registered
     */
    public ServiceInstance<Node> findServiceInstanceByMember(String hostGroup, String address) {
        try {
            return serviceDiscovery.queryForInstance(hostGroup, address);
        } catch (Exception e) {
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        }
    }

    @Override
    public void destroy() {
        try {
            // Only member-mode instances are explicitly unregistered here. The finally block
            // closes the discovery even when unregistering throws.
            if (isMember() && serviceDiscovery != null) {
                serviceDiscovery.unregisterService(serviceInstance);
            }
        } catch (InterruptedException e) {
            // reset the interrupt flag
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        } catch (Exception e) {
            throw new IllegalStateException("Error while talking to ZooKeeper", e);
        } finally {
            IOUtils.closeSafely(serviceDiscovery);
        }
    }

    @Override
    public PartitionGroupStrategy getPartitionGroupStrategy() {
        // Returning null supplies no partition group strategy from this discovery.
        return null;
    }

    @Override
    public Map<String, String> discoverLocalMetadata() {
        // No per-node metadata is published.
        return Collections.emptyMap();
    }
}
