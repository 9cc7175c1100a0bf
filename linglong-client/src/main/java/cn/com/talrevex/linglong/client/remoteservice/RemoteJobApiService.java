/*
 * Declares the remote job operations the client calls on the server: reading a job and its script,
 * updating the script, searching a space's jobs, toggling scheduled runs and starting a run at
 * once. Every method declares BizException.
 */
package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import cn.com.talrevex.linglong.client.domain.dto.JobDto;
import cn.com.talrevex.linglong.client.domain.params.JobScriptParams;
import cn.com.talrevex.linglong.client.domain.params.RunJobParams;
import cn.com.talrevex.linglong.client.domain.params.SearchJobParams;
import cn.com.talrevex.linglong.client.domain.responce.RunJobResult;

import java.util.List;

import javax.validation.Valid;

/**
 * Gives no client name of its own, unlike the package-level annotation in package-info, which
 * carries "linglong".
 */
@AdvancedFeignClient
public interface RemoteJobApiService {
    /**
     * 查询一个info
     */
    JobDto findOneJob(Long jobId)throws BizException;

    /**
     * 查询一个脚本内容
     */

    String findJobScript(Long jobId)throws BizException;

    /**
     * 更新一个脚本内容
     */
    void updateJobScript(JobScriptParams jobScriptParams)throws BizException;

    /**
     * 查询一个空间下的
     */
    List<JobDto> searchJob(String space,SearchJobParams searchJobParams) throws BizException;

    /**
     * 开始/禁用 定时计算任务
     */
    Boolean toggleJobAuto(Long jobId)throws BizException;

    /**
     * 立即执行任务
     */
    RunJobResult runJob(@Valid RunJobParams runJobParams)throws BizException;
}
