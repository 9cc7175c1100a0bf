package cn.com.talrevex.linglong.client.domain.params;

import lombok.Data;

import java.io.Serializable;

/**
 * <p>
 *      找任务时所需要的参数
 * </p>
 *
 *
 */
@Data
public class SearchJobParams implements Serializable {

    /**
     *  用户Id
     */
    private Long owner ;

    /**
     * 关键字
     */
    private String keyword ;

    /**
     * 执行类型
     */
    private String runType ;
}
