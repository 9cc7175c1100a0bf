package cn.com.talrevex.linglong.client.cluster;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 集群配置
 */
@Data
@ConfigurationProperties("linglong.sdk.cluster")
public class ClusterProperties {

    /**
     * Hazelcast集群名
     */
    private String group = "linglong";
}
