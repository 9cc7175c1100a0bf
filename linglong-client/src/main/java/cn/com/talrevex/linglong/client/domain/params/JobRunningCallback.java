/*
 * Tells the scheduler which worker address started an execution, identified by its key.
 */
package cn.com.talrevex.linglong.client.domain.params;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import lombok.Data;

import java.io.Serializable;

/**
 * 任务开始运行的回调
 */
@Data
public class JobRunningCallback implements Serializable {

    private JobKey jobKey;

    /** 运行任务的Worker地址 */
    private String address;
}
