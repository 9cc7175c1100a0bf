/*
 * Pairs an application name with a run type it has registered.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 应用注册的任务类型
 */
@Data
public class JobTypeDto implements Serializable {

    private String appName;

    /** 运行类型 */
    private String runType;
}
