/*
 * Binds settings under linglong.sdk.monitor: a monitoring switch, a memory-rate ceiling and the
 * per-core load ceiling that CpuInfoService checks.
 */
package cn.com.talrevex.linglong.client.monitor;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("linglong.sdk.monitor")
@Data
public class MonitorProperties {
    /**
     * 是否启动客户端系统资源监控
     */
    private boolean enable =false ;

    /**
     * 最高内存利用率
     */
    private Float maxMemRate = 0.8f;

    /**
     * 最高核心负载
     */
    private Float maxCpuLoadPerCore = 3f;
}
