/*
 * Declares a remote client, through the project's Feign annotation, that returns the job types
 * registered for an application name.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobTypeDto;

import java.util.List;

@AdvancedFeignClient
public interface RemoteJobTypeService {
    List<JobTypeDto> findJobTypeByApp(String appName);
}
