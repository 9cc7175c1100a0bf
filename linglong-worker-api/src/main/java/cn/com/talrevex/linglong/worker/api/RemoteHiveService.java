/*
 * Declares a remote-call interface whose single lookup maps an integer task id to a JobKey.
 */
package cn.com.talrevex.linglong.worker.api;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;

@AdvancedFeignClient
public interface RemoteHiveService {

    /**
     * 根据任务id取到JobKey
     * @param taskId 任务id
     * @return JobKey
     */
    JobKey getJobKeyByTaskId(Integer taskId);
}
