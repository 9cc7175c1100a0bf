/**
 * Annotates the whole package with AdvancedFeignClient at package level, giving it the client name
 * linglong-worker.
 */
@AdvancedFeignClient("linglong-worker")
package cn.com.talrevex.linglong.worker.api;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
