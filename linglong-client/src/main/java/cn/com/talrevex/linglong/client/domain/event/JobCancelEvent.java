/*
 * Serializable cancellation message naming the execution type and the execution history record to
 * cancel.
 */
package cn.com.talrevex.linglong.client.domain.event;

import lombok.Data;

import java.io.Serializable;

@Data
public class JobCancelEvent implements Serializable {

    /** 执行类型 */
    private String invokeType;
    /** 任务执行记录ID */
    private Long historyId;
}
