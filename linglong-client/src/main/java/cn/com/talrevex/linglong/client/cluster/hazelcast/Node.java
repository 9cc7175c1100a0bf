/*
 * Serializable data holder for a node's weight, host group and Hazelcast port.
 */
package cn.com.talrevex.linglong.client.cluster.hazelcast;

import lombok.Data;

import java.io.Serializable;

/**
 * Lombok generates accessors, equals, hashCode and toString from these fields.
 */
@Data
public class Node implements Serializable {

    /**
     * 权重
     */
    private int weight;

    private String hostGroup;

    /**
     * Hazelcast集群端口号
     */
    private Integer hzPort;

}
