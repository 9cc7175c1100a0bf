// Stand-in for the talrevex-boot framework: published once the application is ready.
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationEvent;

public class MainContextRefreshedEvent extends ApplicationEvent {

    public MainContextRefreshedEvent(Object source) {
        super(source);
    }
}
