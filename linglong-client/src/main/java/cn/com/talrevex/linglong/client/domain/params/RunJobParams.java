package cn.com.talrevex.linglong.client.domain.params;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotNull;

/**
 * <p>
 *      手动运行时所使用的参数
 * </p>
 *
 *
 */
@Data
public class RunJobParams implements Serializable {

    /**
     * 任务Id
     */
    @NotNull
    private Long jobId ;

    /**
     * 指定的时间
     */
    @NotNull
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm", timezone = "GMT+8")
    private Date fireTime ;

    /**
     * 执行操作
     */
    private Long operate ;
}
