/*
 * Declares a remote service interface whose single call returns the history id for a given task
 * id.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

@AdvancedFeignClient
public interface RemoteHiveService {

    /**
     * 根据任务id获取历史id
     */
    Long getHistoryIdByTaskId(Integer taskId);
}
