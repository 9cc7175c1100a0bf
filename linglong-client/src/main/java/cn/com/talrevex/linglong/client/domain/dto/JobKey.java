/*
 * Identifies one execution by invoke type and history id; Lombok equality over both fields lets
 * keys be found in sets and lists.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 一次任务执行的标识
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JobKey implements Serializable {

    /** 执行类型 */
    private String invokeType;

    /** 任务执行记录ID */
    private Long historyId;

    /**
     * 执行类型与执行记录ID合成的键
     */
    public String key() {
        // For example, type action and history 42 give action:42; a null part prints as null.
        return invokeType + ":" + historyId;
    }
}
