/*
 * Spring configuration that supplies the default JobLoggerAppender, which sends job logs over RPC.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.service.logger.appender.JobLoggerAppender;
import cn.com.talrevex.linglong.client.service.logger.appender.RpcJobLoggerAppender;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WorkerLoggerConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public JobLoggerAppender rpcJobLoggerAppender(){
        return new RpcJobLoggerAppender();
    }


}
