/**
 * Annotates the whole package with the advanced Feign client annotation, giving it the client name
 * linglong-worker-client.
 */
@AdvancedFeignClient("linglong-worker-client")
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
