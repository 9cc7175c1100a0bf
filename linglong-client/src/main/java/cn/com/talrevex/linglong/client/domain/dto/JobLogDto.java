/*
 * Serializable log entry whose getters, setters, equals, hashCode and toString are generated by
 * Lombok's @Data.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * <p>
 *    任务执行日志数据传输对象
 * </p>
 *
 *
 */
@Data
public class JobLogDto implements Serializable {

    private Long historyId;

    private String level;

    private String logContent;

    private Long actionTime;
}
