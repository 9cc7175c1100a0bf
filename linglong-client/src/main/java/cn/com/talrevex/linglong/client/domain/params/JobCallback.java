/*
 * The result of one execution, sent back to the scheduler; success is a Boolean, so null means it
 * was not set.
 */
package cn.com.talrevex.linglong.client.domain.params;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import lombok.Data;

import java.io.Serializable;

/**
 * 任务执行结果的回调
 */
@Data
public class JobCallback implements Serializable {

    private JobKey jobKey;

    /** 是否成功 */
    private Boolean success;

    /** 执行结果信息 */
    private String message;
}
