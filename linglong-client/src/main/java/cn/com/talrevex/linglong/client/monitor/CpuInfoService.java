/*
 * Samples the machine's one-minute load average per core by running the shell uptime command, so
 * the job consumer can refuse work under high CPU load. init builds the process and finds which
 * load prefix the output uses. Every three seconds the scheduled task parses the first load figure
 * into a volatile field, and canConsumer compares that field with the configured limit.
 */
package cn.com.talrevex.linglong.client.monitor;

import cn.com.talrevex.linglong.client.job.consumer.JobConsumerAssert;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 当前机器的CPU使用情况
 */
@Component
public class CpuInfoService implements JobConsumerAssert{
    private static final Logger log = LoggerFactory.getLogger(CpuInfoService.class);

    private static final List<String> LOAD_PREFIX = Lists.newArrayList("load average:","load averages:");
    /**
     * Set once by init to whichever prefix the uptime output contains. It stays null when neither
     * matches, and then every scheduled sample returns early, leaving the load at zero.
     */
    private volatile String loadPrefix;

    private final List<String> commands = Lists.newArrayList("sh", "-c", "uptime");

    @Resource
    private MonitorProperties monitorProperties;

    /**
     * 当前机器的核心数
     */
    private final Integer cpuCoreNum = Runtime.getRuntime().availableProcessors();
    /**
     * Built in init and reused for every uptime call, so uptime cannot run before init.
     */
    private ProcessBuilder processBuilder;

    /**
     * 单核CPU的负载
     */
    private volatile Float cpuLoadPerCore = 0.0F;

    @PostConstruct
    public void init() {
        processBuilder = new ProcessBuilder(commands);
        processBuilder.redirectErrorStream(true);
        String uptime = uptime();
        for (String prefix : LOAD_PREFIX) {
            if (uptime.contains(prefix)){
                loadPrefix = prefix;
                break;
            }
        }
    }

    private String uptime() {
        try {
            Process process = processBuilder.start();
            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }catch (Exception e){
                log.debug("shell执行结果监听失败",e);
            }
            // Waits only after the output is drained. A non-zero exit or any exception yields an
            // empty string, which the caller treats as no sample.
            int exit = process.waitFor();
            if (exit!=0){
                log.error("uptime error:{}",stringBuilder);
                return "";
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            log.error("upTime执行失败",e);
            return "";
        }

    }

    //每3秒执行一次
    @Scheduled(cron = "0/3 * * * * ?")
    public void runOneIteration() {
        // uptime命令执行结果
        if (StringUtils.isBlank(loadPrefix)){
            return ;
        }
        String uptime = uptime();
        if (StringUtils.isBlank(uptime)){
            return ;
        }
        // 截取平均负载相关
        int index = uptime.indexOf(loadPrefix);
        String sub = uptime.substring(index).substring(loadPrefix.length()).trim();
        String[] loads = sub.split(",");
        // Text after the prefix with no commas, such as "2.40 1.10 0.90", is split on spaces
        // instead. Either way loads[0] is the one-minute figure.
        if (loads.length == 1){
            loads = sub.split(" ");
        }

        Float cpuLoad = Float.valueOf(loads[0].trim());
        // For example, a load of 2.40 on 8 cores stores 0.3. A non-numeric token makes
        // Float.valueOf throw, and the previous value stays.
        cpuLoadPerCore = cpuLoad/cpuCoreNum;
    }

    @Override
    public boolean canConsumer() {
        // The test is strictly greater. With the default limit 3 and 8 cores, a load of 24 (3.0
        // per core) still passes, while 24.8 (3.1 per core) refuses.
        if (cpuLoadPerCore > monitorProperties.getMaxCpuLoadPerCore()){
            log.info("CPU过载：max("+monitorProperties.getMaxCpuLoadPerCore()+"),current:("+cpuLoadPerCore+")");
            return false;
        }
        return true;
    }
}
