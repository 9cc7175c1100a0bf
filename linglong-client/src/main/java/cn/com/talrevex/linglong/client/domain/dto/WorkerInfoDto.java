package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * <p>
 *      Worker信息的数据传输对象
 * </p>
 *
 *
 */
@Data
public class WorkerInfoDto implements Serializable {

    /**
     * 现在Woker的地址
     */
    private String address;

    /**
     * 所在组
     */
    private String hostGroup;

    /**
     * 现在最大的任务数
     */
    private Integer maxJobSize;

    /**
     * 每个核心可以接受的最大Cpu负载
     */
    private Float maxCpuLoadPerCore;

    /**
     * 最大内存占用
     */
    private Float maxMemRate;
}
