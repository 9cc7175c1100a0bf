/*
 * A serializable job record as returned by the remote job services; Lombok generates accessors,
 * equals and hashCode over every field.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 任务信息
 */
@Data
public class JobDto implements Serializable {

    /** 任务ID */
    private Long id;

    /** 所在空间 */
    private String space;

    private String name;

    /** 用户Id */
    private Long owner;

    /** 运行类型 */
    private String runType;

    /** 消费者的appId */
    private String appId;

    /** 是否自动执行 */
    private Boolean auto;
}
