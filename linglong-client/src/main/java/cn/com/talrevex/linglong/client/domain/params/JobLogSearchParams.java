/*
 * A paging query for one execution's log lines, defaulting to the first page.
 */
package cn.com.talrevex.linglong.client.domain.params;

import lombok.Data;

import java.io.Serializable;

/**
 * 任务日志的分页检索参数
 */
@Data
public class JobLogSearchParams implements Serializable {

    /** 任务执行记录ID */
    private Long historyId;

    /** 页码, 从1开始 */
    private Integer pageNo = 1;

    /**
     * Twenty lines per page unless the caller sets a size.
     */
    private Integer pageSize = 20;
}
