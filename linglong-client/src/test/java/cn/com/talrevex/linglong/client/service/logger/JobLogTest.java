/*
 * Runs the JobLogConfiguration beans against a single local Hazelcast member, offered under the
 * bean name linglongHazelcastClient. The JobLoggerAppender bean records each line as the job key
 * followed by the content in a static list. Every test shares one context and one member, so each
 * test uses its own job keys to keep its sessions apart. Lines go out through loggers from
 * JobLoggerBuilder and are read back per session id through JobLogSessionService.fetchJobLog.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.WorkerSdkProperties;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.service.logger.appender.JobLoggerAppender;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job log beans of JobLogConfiguration over a real Hazelcast member standing in for the client.
 */
class JobLogTest {

    /**
     * Static so that the appender bean's lambda and every test share one list for the whole class.
     */
    private static final List<String> appended = Collections.synchronizedList(new ArrayList<>());
    private static AnnotationConfigApplicationContext context;
    private static HazelcastInstance hazelcast;

    @BeforeAll
    static void start() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // A zero join wait lets the single member start without the usual pause before joining.
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        hazelcast = Hazelcast.newHazelcastInstance(config);
        context = new AnnotationConfigApplicationContext();
        context.registerBean("linglongHazelcastClient", HazelcastInstance.class, () -> hazelcast);
        context.registerBean(WorkerSdkProperties.class);
        context.registerBean(JobLoggerAppender.class, () -> (jobKey, jobLog) -> appended.add(jobKey.key() + " " + jobLog.getLogContent()));
        context.register(JobLogConfiguration.class);
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
        hazelcast.shutdown();
    }

    private static List<String> contents(String sessionId) {
        return context.getBean(JobLogSessionService.class).fetchJobLog(sessionId).getLogs().stream()
                .map(JobLog::getLogContent).collect(Collectors.toList());
    }

    @Test
    void lineReachesAppenderAndEachLiveSessionOnce() {
        JobKey jobKey = new JobKey("action", 1L);
        JobLogSessionService sessions = context.getBean(JobLogSessionService.class);
        String first = sessions.createSession(jobKey);
        String second = sessions.createSession(jobKey);
        String other = sessions.createSession(new JobKey("action", 2L));

        // One info line must reach the appender and both sessions opened on action:1, which is the
        // form that key() takes in the appender's record.
        context.getBean(JobLoggerBuilder.class).getJobLogger(jobKey).info("hello");

        assertTrue(appended.contains("action:1 hello"));
        assertEquals(Collections.singletonList("hello"), contents(first));
        assertEquals(Collections.singletonList("hello"), contents(second));
        // A second fetch of the same session is empty, so fetchJobLog hands out each line only
        // once.
        assertEquals(Collections.emptyList(), contents(first));
        // A session on another job key gets none of this job's lines.
        assertEquals(Collections.emptyList(), contents(other));
    }

    @Test
    void testModeKeepsLinesLocal() {
        JobKey jobKey = new JobKey("debug", 3L);
        String session = context.getBean(JobLogSessionService.class).createSession(jobKey);
        JobLogger logger = context.getBean(JobLoggerBuilder.class).getJobLogger(jobKey);
        // Test mode sends the line to the local logger instead of the appender, but the session
        // still receives it.
        logger.setTest(true);
        logger.warn("local");

        assertFalse(appended.contains("debug:3 local"));
        assertEquals(Collections.singletonList("local"), contents(session));
    }

    @Test
    void releasedClosedAndExpiredSessionsTakeNoMoreLines() {
        JobLogSessionService sessions = context.getBean(JobLogSessionService.class);
        JobLogService jobLogService = context.getBean(JobLogService.class);
        JobKey released = new JobKey("action", 4L);
        JobKey closed = new JobKey("action", 5L);
        String releasedSession = sessions.createSession(released);
        String closedSession = sessions.createSession(closed);
        String expiredSession = sessions.createSession(new JobKey("action", 6L));

        jobLogService.releaseLog(released);
        sessions.closeSession(closedSession);
        // Sets this session's time entry in the service's Hazelcast map 11 seconds in the past, an
        // age that the scan below must treat as expired.
        hazelcast.getMap("JobLogSessionService.sessionTimeMap").put(expiredSession, System.currentTimeMillis() - 11_000);
        jobLogService.scanSession();
        // These lines come after the release and the close, so they must not reach those sessions.
        context.getBean(JobLoggerBuilder.class).getJobLogger(released).info("late");
        context.getBean(JobLoggerBuilder.class).getJobLogger(closed).info("late");

        // releaseLog ends the job key's session itself, not just its lines, so hasSession is
        // false.
        assertFalse(sessions.fetchJobLog(releasedSession).isHasSession());
        assertEquals(Collections.emptyList(), contents(releasedSession));
        assertEquals(Collections.emptyList(), contents(closedSession));
        assertFalse(sessions.fetchJobLog(expiredSession).isHasSession());
    }
}
