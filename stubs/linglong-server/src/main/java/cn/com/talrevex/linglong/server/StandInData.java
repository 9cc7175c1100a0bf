// Stand-in for the linglong scheduler: the jobs, spaces, report templates and hive tasks of linglong-data.json.
package cn.com.talrevex.linglong.server;

import cn.com.talrevex.linglong.client.domain.dto.JobDto;
import cn.com.talrevex.linglong.client.domain.dto.JobSpaceDto;
import cn.com.talrevex.linglong.client.domain.dto.ReportTemplateDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class StandInData {

    private List<Job> jobs = new ArrayList<>();

    private List<JobSpaceDto> spaces = new ArrayList<>();

    private List<ReportTemplateDto> reportTemplates = new ArrayList<>();

    private List<HiveTask> hiveTasks = new ArrayList<>();

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Job extends JobDto {
        private String script;
        private Properties properties = new Properties();
    }

    @Data
    public static class HiveTask {
        private Integer taskId;
        private String invokeType;
        private Long historyId;
    }
}
