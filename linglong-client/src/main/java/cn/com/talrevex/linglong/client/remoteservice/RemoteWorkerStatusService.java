/*
 * Remote calls a worker makes, per space and appId, to send heartbeats and to announce that it is
 * stopping.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

@AdvancedFeignClient
public interface RemoteWorkerStatusService {

    /**
     * 客户端发送的心跳
     */
    void heartbeat(String space,String appId);

    /**
     * 关闭节点通知
     */
    void stopWorker(String space,String appId) ;

}
