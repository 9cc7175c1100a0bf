/*
 * Serializable value naming who runs a job: the run's history ID, its priority level and the
 * consumer appId. Equality and toString use all three.
 */
package cn.com.talrevex.linglong.client.service.channel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

/**
 * 执行者的信息
 */
@EqualsAndHashCode
@ToString
public class JobInvoker implements Serializable {
    /**
     * An explicit id, so adding fields does not change the serial version.
     */
    private static final long serialVersionUID = -5220458957732819530L;

    /**
     * 本次任务执行的ID
     */
    @Getter
    @Setter
    private Long historyId;

    /**
     * 任务的优先级别
     */
    @Getter
    @Setter
    private JobLevel jobLevel;

    /**
     * 消费者的appId
     */
    @Getter
    @Setter
    private String appId;
}
