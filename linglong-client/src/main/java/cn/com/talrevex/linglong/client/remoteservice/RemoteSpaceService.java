package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobSpaceDto;

import java.util.List;

/**
 * 空间的查询
 */
@AdvancedFeignClient
public interface RemoteSpaceService {

    /**
     * 一个空间的信息
     * @param space space
     * @return space的信息
     */
    JobSpaceDto findSpace(String space);

    /**
     * 一组空间的信息
     * @param spaces spaces
     * @return spaces 的信息
     */
    List<JobSpaceDto> findSpaces(List<String> spaces);

    /**
     * 获取所有的授权空间
     * @return 授权空间
     */
    List<JobSpaceDto> findAuthorizationSpaces();
}
