/**
 * Puts AdvancedFeignClient with value "linglong" on the whole remote-service package.
 */
@AdvancedFeignClient("linglong")
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
