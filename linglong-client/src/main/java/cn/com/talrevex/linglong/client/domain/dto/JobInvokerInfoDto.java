package cn.com.talrevex.linglong.client.domain.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

/**
 * 任务的执行信息
 */
@Data
public class JobInvokerInfoDto implements Serializable {

    /**
     * 运行类型
     */
    private String runType;

    /**
     * 触发时间
     */
    private Date fireTime;

    /**
     * 任务脚本
     */
    private String script;

    /**
     * 任务属性配置
     */
    private Properties properties = new Properties();


}
