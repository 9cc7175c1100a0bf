// Stand-in for the talrevex-boot framework: published when the context begins to close, beans still alive.
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationEvent;

public class ContextClosingEvent extends ApplicationEvent {

    public ContextClosingEvent(Object source) {
        super(source);
    }
}
