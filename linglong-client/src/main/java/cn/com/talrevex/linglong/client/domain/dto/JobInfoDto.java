/*
 * The slim job view returned by the job-info lookup: id, name and run type.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户端使用的任务信息
 */
@Data
public class JobInfoDto implements Serializable {

    private Long jobId;

    private String name;

    /** 运行类型 */
    private String runType;
}
