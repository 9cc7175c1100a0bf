package cn.com.talrevex.linglong.client.remoteservice;

import cn.com.talrevex.linglong.server.LinglongServerApplication;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RemoteHiveServiceTest {

    /**
     * The caller uses full auto-configuration except WorkerSdkAutoConfiguration.
     */
    @EnableAutoConfiguration(excludeName = "cn.com.talrevex.linglong.client.WorkerSdkAutoConfiguration")
    static class Caller {
    }

    @Test
    void historyIdOfATaskComesFromLinglongWorkerClient() throws Exception {
        try (ConfigurableApplicationContext server = LinglongServerApplication.startOnFreePorts();
             ConfigurableApplicationContext caller = new SpringApplicationBuilder(Caller.class).web(WebApplicationType.NONE)
                     .run("--spring.cloud.discovery.client.simple.instances.linglong-worker-client[0].uri=http://localhost:"
                             + ((WebServerApplicationContext) server).getWebServer().getPort())) {
            RemoteHiveService hive = caller.getBean(RemoteHiveService.class);
            // Task 7 maps to history id 900. Task 8 has no entry, so the scheduler's empty
            // response body must come back as null.
            assertEquals(900L, hive.getHistoryIdByTaskId(7));
            assertNull(hive.getHistoryIdByTaskId(8));
        }
    }
}
