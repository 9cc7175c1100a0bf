// Stand-in for the talrevex-boot framework: turns Spring's ready and closed events into its own.
package cn.com.talrevex.boot.event;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

@Configuration
public class TalrevexEventAutoConfiguration {

    private final ApplicationContext applicationContext;

    public TalrevexEventAutoConfiguration(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @EventListener
    public void onReady(ApplicationReadyEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.publishEvent(new MainContextRefreshedEvent(applicationContext));
        }
    }

    /**
     * Spring publishes ContextClosedEvent before it stops the web server and destroys the beans.
     */
    @EventListener
    public void onClosed(ContextClosedEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.publishEvent(new ContextClosingEvent(applicationContext));
        }
    }
}
