/*
 * Uses the same setup as the linglong-remoteservice test, but for the worker API's
 * RemoteHiveService, whose discovery name is linglong-worker. It checks that task 7 comes back as
 * the job key with invoke type action and history id 900.
 */
package cn.com.talrevex.linglong.worker.api;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.server.LinglongServerApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteHiveServiceTest {

    /**
     * The caller uses auto-configuration without WorkerSdkAutoConfiguration and runs with no web
     * server, so only the scheduler listens.
     */
    @EnableAutoConfiguration(excludeName = "cn.com.talrevex.linglong.client.WorkerSdkAutoConfiguration")
    static class Caller {
    }

    @Test
    void jobKeyOfATaskComesFromLinglongWorker() throws Exception {
        try (ConfigurableApplicationContext server = LinglongServerApplication.startOnFreePorts();
             ConfigurableApplicationContext caller = new SpringApplicationBuilder(Caller.class).web(WebApplicationType.NONE)
                     .run("--spring.cloud.discovery.client.simple.instances.linglong-worker[0].uri=http://localhost:"
                             + ((WebServerApplicationContext) server).getWebServer().getPort())) {
            assertEquals(new JobKey("action", 900L), caller.getBean(RemoteHiveService.class).getJobKeyByTaskId(7));
        }
    }
}
