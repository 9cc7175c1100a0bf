// Stand-in for the linglong scheduler: reads and changes the data file's jobs, spaces, templates and hive tasks.
package cn.com.talrevex.linglong.server;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.linglong.client.domain.dto.JobDto;
import cn.com.talrevex.linglong.client.domain.dto.JobInfoDto;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.dto.JobSpaceDto;
import cn.com.talrevex.linglong.client.domain.dto.JobTypeDto;
import cn.com.talrevex.linglong.client.domain.dto.ReportTemplateDto;
import cn.com.talrevex.linglong.client.domain.params.JobScriptParams;
import cn.com.talrevex.linglong.client.domain.params.RunJobParams;
import cn.com.talrevex.linglong.client.domain.params.SearchJobParams;
import cn.com.talrevex.linglong.client.domain.responce.RunJobResult;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobApiService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobInfoService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobTypeService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteReportTemplateService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteSpaceService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Also answers both RemoteHiveService interfaces (linglong-remoteservice's and linglong-worker-api's) by method
 * name; see RemoteApiController.
 */
@Service
public class StandInCatalog implements RemoteJobApiService, RemoteJobInfoService, RemoteJobTypeService,
        RemoteReportTemplateService, RemoteSpaceService {

    private final StandInData data;
    private final StandInScheduler scheduler;

    public StandInCatalog(ObjectMapper objectMapper, StandInScheduler scheduler) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/linglong-data.json")) {
            this.data = objectMapper.readValue(in, StandInData.class);
        }
        this.scheduler = scheduler;
    }

    private Optional<StandInData.Job> findJob(Long jobId) {
        return data.getJobs().stream().filter(job -> Objects.equals(job.getId(), jobId)).findFirst();
    }

    private StandInData.Job job(Long jobId) throws BizException {
        return findJob(jobId).orElseThrow(() -> new BizException("任务不存在:" + jobId));
    }

    private Optional<StandInData.HiveTask> hiveTask(Integer taskId) {
        return data.getHiveTasks().stream().filter(t -> Objects.equals(t.getTaskId(), taskId)).findFirst();
    }

    private static JobDto toDto(StandInData.Job job) {
        JobDto dto = new JobDto();
        BeanUtils.copyProperties(job, dto);
        return dto;
    }

    @Override
    public JobDto findOneJob(Long jobId) throws BizException {
        return toDto(job(jobId));
    }

    @Override
    public String findJobScript(Long jobId) throws BizException {
        return job(jobId).getScript();
    }

    @Override
    public void updateJobScript(JobScriptParams params) throws BizException {
        job(params.getJobId()).setScript(params.getScript());
    }

    @Override
    public List<JobDto> searchJob(String space, SearchJobParams params) {
        return data.getJobs().stream()
                .filter(job -> Objects.equals(job.getSpace(), space))
                .filter(job -> params.getOwner() == null || Objects.equals(job.getOwner(), params.getOwner()))
                .filter(job -> !StringUtils.hasText(params.getKeyword()) || job.getName().contains(params.getKeyword()))
                .filter(job -> !StringUtils.hasText(params.getRunType()) || job.getRunType().equals(params.getRunType()))
                .map(StandInCatalog::toDto)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized Boolean toggleJobAuto(Long jobId) throws BizException {
        StandInData.Job job = job(jobId);
        job.setAuto(!Boolean.TRUE.equals(job.getAuto()));
        return job.getAuto();
    }

    @Override
    public RunJobResult runJob(RunJobParams params) throws BizException {
        return scheduler.runJob(job(params.getJobId()), params.getFireTime());
    }

    @Override
    public JobInfoDto findJobInfo(Long jobId) {
        return findJob(jobId).map(job -> {
            JobInfoDto info = new JobInfoDto();
            info.setJobId(job.getId());
            info.setName(job.getName());
            info.setRunType(job.getRunType());
            return info;
        }).orElse(null);
    }

    @Override
    public List<JobTypeDto> findJobTypeByApp(String appName) {
        return data.getJobs().stream().filter(job -> Objects.equals(job.getAppId(), appName))
                .map(StandInData.Job::getRunType).distinct().map(runType -> {
                    JobTypeDto type = new JobTypeDto();
                    type.setAppName(appName);
                    type.setRunType(runType);
                    return type;
                }).collect(Collectors.toList());
    }

    @Override
    public ReportTemplateDto findReportTemplate(Long reportId) {
        return data.getReportTemplates().stream().filter(t -> Objects.equals(t.getId(), reportId)).findFirst().orElse(null);
    }

    @Override
    public JobSpaceDto findSpace(String space) {
        return data.getSpaces().stream().filter(s -> Objects.equals(s.getSpace(), space)).findFirst().orElse(null);
    }

    @Override
    public List<JobSpaceDto> findSpaces(List<String> spaces) {
        return data.getSpaces().stream().filter(s -> spaces.contains(s.getSpace())).collect(Collectors.toList());
    }

    @Override
    public List<JobSpaceDto> findAuthorizationSpaces() {
        return data.getSpaces();
    }

    /**
     * linglong-remoteservice's RemoteHiveService.
     */
    public Long getHistoryIdByTaskId(Integer taskId) {
        return hiveTask(taskId).map(StandInData.HiveTask::getHistoryId).orElse(null);
    }

    /**
     * linglong-worker-api's RemoteHiveService.
     */
    public JobKey getJobKeyByTaskId(Integer taskId) {
        return hiveTask(taskId).map(t -> new JobKey(t.getInvokeType(), t.getHistoryId())).orElse(null);
    }
}
