/*
 * Remote client interface whose single call sends an ApiResolver and expects no result back.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.params.ApiResolver;

@AdvancedFeignClient
public interface RemoteJobLogApiService {

    void accept(ApiResolver apiResolver);


}
