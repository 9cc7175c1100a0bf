/*
 * Serializable carrier of a job ID, its script text and an auditor value, with Lombok generating
 * accessors.
 */
package cn.com.talrevex.linglong.client.domain.params;

import lombok.Data;

import java.io.Serializable;

@Data
public class JobScriptParams implements Serializable {

    /** 任务ID */
    private Long jobId;

    private String auditor;

    /** 脚本内容 */
    private String script;

}
