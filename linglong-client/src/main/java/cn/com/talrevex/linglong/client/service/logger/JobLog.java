/*
 * Serializable job log record holding uuid, level, content and a Long timestamp; Lombok @Data
 * generates accessors, equals and hashCode.
 */
package cn.com.talrevex.linglong.client.service.logger;

import lombok.Data;

import java.io.Serializable;

@Data
public class JobLog implements Serializable {

    private String uuid;
    // 日志的等级
    private String level;
    // 日志的内容
    private String logContent;
    // 日志的时间
    private Long actionTime;

}
