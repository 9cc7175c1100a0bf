/*
 * Connection settings for ZooKeeper, bound from properties under linglong.sdk.zookeeper.
 */
package cn.com.talrevex.linglong.client.cluster.zookeeper;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * zookeeper连接配置
 */
@Data
@ConfigurationProperties("linglong.sdk.zookeeper")
public class ZookeeperProperties {

    /**
     * zookeeper地址, host:port[,host:port]
     */
    private String hosts;

    /**
     * Has no default and stays null unless configured.
     */
    private String namespace;

    /**
     * 服务注册的根路径
     */
    private String rootPath = "/services";

    /**
     * 重试的基础间隔(毫秒)
     */
    private int baseSleepTime = 1000;

    private int maxRetries = 3;
}
