/*
 * A space's code and display name, as returned by the space lookups.
 */
package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 空间信息
 */
@Data
public class JobSpaceDto implements Serializable {

    private String space;

    private String name;
}
