package cn.com.talrevex.linglong.client.domain.params;

import lombok.Data;

import java.io.Serializable;

/**
 * 拉取任务时所需要的参数
 */
@Data
public class JobInvokerParams implements Serializable {

    /** 消费者的appId */
    private String appId;
}
