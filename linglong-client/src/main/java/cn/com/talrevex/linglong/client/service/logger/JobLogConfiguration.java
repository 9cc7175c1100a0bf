/*
 * Registers the job logger builder, the job log service and the log session service as Spring
 * beans, each built with its no-argument constructor.
 */
package cn.com.talrevex.linglong.client.service.logger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JobLogConfiguration {

    @Bean
    public JobLoggerBuilder jobLoggerBuilder() {
        return new JobLoggerBuilder();
    }

    @Bean
    public JobLogService jobLogService() {
        return new JobLogService();
    }

    @Bean
    public JobLogSessionService jobLogSessionService() {
        return new JobLogSessionService();
    }
}
