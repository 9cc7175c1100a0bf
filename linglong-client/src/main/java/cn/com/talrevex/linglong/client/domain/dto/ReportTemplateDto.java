/*
 * A report template's id, display name and template text.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 报表模板
 */
@Data
public class ReportTemplateDto implements Serializable {

    private Long id;

    private String name;

    /** 模板内容 */
    private String template;
}
