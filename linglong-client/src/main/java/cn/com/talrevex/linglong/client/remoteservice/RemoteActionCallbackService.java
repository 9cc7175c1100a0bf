package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobInvokerInfoDto;
import cn.com.talrevex.linglong.client.domain.params.JobCallback;
import cn.com.talrevex.linglong.client.domain.params.JobRunningCallback;

/**
 * 计算任务的回调
 */
@AdvancedFeignClient
public interface RemoteActionCallbackService {

    /**
     * 开始运行
     *
     * @return jobInvokerInfo
     */
    JobInvokerInfoDto runningAck(JobRunningCallback jobRunningCallback) throws BizException;

    /**
     * 任务执行结果
     *
     */
    void jobCallback(JobCallback jobCallback) throws BizException;

}
