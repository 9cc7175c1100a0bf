package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobInfoDto;

/**
 * Job info lookup for the client. It declares no checked exception.
 */
@AdvancedFeignClient
public interface RemoteJobInfoService {

    /**
     * 客户端获取jobInfo 信息
     * @param jobId jobId
     * @return jobInfo
     */
    JobInfoDto findJobInfo(Long jobId);
}
