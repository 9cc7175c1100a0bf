/*
 * Starts a linglong server on free ports, then the example worker pointed at it, and drives jobs
 * end to end through both. JUnit's order annotation runs the connection check first and the
 * order-2 tests in no guaranteed order among themselves. The log and web-error tests run next, and
 * the shutdown test runs last because it closes the worker. Jobs are started through the worker's
 * remote services, and results are read back by polling StandInScheduler's history records. The
 * static Gate interceptor is shared by all tests, so each test that closes it or sets a failure
 * resets it in a finally block.
 */
package cn.com.talrevex.linglong.example;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.linglong.client.cluster.hazelcast.ZookeeperDiscoveryStrategy;
import cn.com.talrevex.linglong.client.domain.dto.JobDto;
import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.dto.JobLogDto;
import cn.com.talrevex.linglong.client.domain.dto.JobTypeDto;
import cn.com.talrevex.linglong.client.domain.params.ApiResolver;
import cn.com.talrevex.linglong.client.domain.params.JobCallback;
import cn.com.talrevex.linglong.client.domain.params.JobLogSearchParams;
import cn.com.talrevex.linglong.client.domain.params.JobScriptParams;
import cn.com.talrevex.linglong.client.domain.params.RunJobParams;
import cn.com.talrevex.linglong.client.domain.params.SearchJobParams;
import cn.com.talrevex.linglong.client.domain.responce.WorkerResult;
import cn.com.talrevex.linglong.client.exception.WorkerException;
import cn.com.talrevex.linglong.client.job.interceptor.JobInterceptor;
import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;
import cn.com.talrevex.linglong.client.job.jobs.WorkerScheduleJobManager;
import cn.com.talrevex.linglong.client.monitor.MonitorProperties;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobApiService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobInfoService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobLogApiService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteJobTypeService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteReportTemplateService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteSpaceService;
import cn.com.talrevex.linglong.client.remoteservice.RemoteWorkerLoggerService;
import cn.com.talrevex.linglong.client.service.channel.JobLevel;
import cn.com.talrevex.linglong.client.service.logger.JobLog;
import cn.com.talrevex.linglong.client.service.logger.JobLogService;
import cn.com.talrevex.linglong.client.service.logger.JobLogSessionService;
import cn.com.talrevex.linglong.server.LinglongServerApplication;
import cn.com.talrevex.linglong.server.StandInCatalog;
import cn.com.talrevex.linglong.server.StandInScheduler;

import com.google.common.collect.ImmutableMap;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

/**
 * The example worker and the stand-in scheduler in one JVM, on free ports.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkerJobsTest {

    /**
     * Static because JUnit's BeforeAll and AfterAll methods run once for the whole class, and
     * every test reads these handles.
     */
    private static ConfigurableApplicationContext server;
    private static ConfigurableApplicationContext worker;
    /**
     * Holds each run's record with its acks, address, success flag, message and log lines, which
     * the assertions poll.
     */
    private static StandInScheduler scheduler;
    /**
     * Read from the server's environment so the cluster test can check which port the worker's
     * Hazelcast client reached.
     */
    private static int hazelcastPort;

    /** Holds jobs in preHandle while closed; throws while failure is set. */
    @Component
    public static class Gate implements JobInterceptor {
        /**
         * Volatile because the test thread flips it while job threads spin on it inside preHandle.
         */
        static volatile boolean closed;
        /**
         * When not null, every job fails in preHandle, and this text becomes the callback message.
         */
        static volatile String failure;

        @Override
        public boolean preHandle(AbstractJob job) throws WorkerException {
            if (failure != null) {
                throw new WorkerException(failure);
            }
            // Also leaves the loop once the job stops running, so a cancel frees the held thread
            // without the gate being reopened.
            while (closed && job.isRunning()) {
                sleep(50);
            }
            return true;
        }
    }

    /**
     * An endpoint that always throws, so workerExceptionAnswersAFailedResult can see what body the
     * worker returns for a WorkerException.
     */
    @RestController
    public static class FailingController {
        @GetMapping("/test/fail")
        public WorkerResult fail() throws WorkerException {
            throw new WorkerException("暂不可用");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The server starts first because the worker's arguments need its HTTP port and its
        // ZooKeeper hosts.
        server = LinglongServerApplication.startOnFreePorts();
        scheduler = server.getBean(StandInScheduler.class);
        hazelcastPort = server.getEnvironment().getProperty("linglong.server.hazelcast-port", Integer.class);
        // Port 0 picks a free port, and the simple discovery entry makes the service name linglong
        // resolve to the server. The max-job-size of 2 is the capacity that the capacity test
        // fills.
        worker = SpringApplication.run(ExampleWorkerApplication.class, "--server.port=0",
                "--spring.cloud.discovery.client.simple.instances.linglong[0].uri=http://localhost:" + port(server),
                "--linglong.sdk.zookeeper.hosts=" + server.getEnvironment().getProperty("linglong.sdk.zookeeper.hosts"), "--linglong.sdk.schedule.max-job-size=2");
    }

    @AfterAll
    static void stop() {
        // The worker closes first so its shutdown still finds the server up; the shutdown test may
        // already have closed it.
        worker.close();
        server.close();
    }

    private static int port(ConfigurableApplicationContext context) {
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so Gate and lambdas can call this
            // without a checked exception.
            Thread.currentThread().interrupt();
        }
    }

    private static <T> T remote(Class<T> type) {
        // The remote service interfaces are beans of the worker context; calling them goes over
        // HTTP to the server.
        return worker.getBean(type);
    }

    private static long run(long jobId) throws BizException {
        RunJobParams params = new RunJobParams();
        params.setJobId(jobId);
        // A fixed fire time keeps the rendered script, and so the expected log lines, the same on
        // every run.
        params.setFireTime(new Date(1797472800000L)); // 2026-12-17 10:00 GMT+8
        return remote(RemoteJobApiService.class).runJob(params).getHistoryId();
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 300 polls 100 ms apart, about 30 seconds in all; the final assertion turns a
        // timeout into a test failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static StandInScheduler.History await(long historyId, Predicate<StandInScheduler.History> done) {
        // Re-reads the record after the wait, so the caller gets the state that satisfied the
        // predicate or a later one.
        waitFor(() -> done.test(scheduler.history(historyId)));
        return scheduler.history(historyId);
    }

    private static List<String> logs(long historyId) {
        return scheduler.history(historyId).getLogs().stream().map(JobLog::getLogContent).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void startConnectsRegistersAndJoinsTheCluster() {
        HazelcastInstance client = worker.getBean("linglongHazelcastClient", HazelcastInstance.class);
        // The client reaches the server's Hazelcast member, so the port of the first member it
        // sees must match the server's.
        assertEquals(hazelcastPort, client.getCluster().getMembers().iterator().next().getAddress().getPort());
        ZookeeperDiscoveryStrategy discovery = worker.getBean(ZookeeperDiscoveryStrategy.class);
        // Exactly one instance of the example app is registered in ZooKeeper at this point.
        assertEquals(1, discovery.members("linglong-example").size());
        // Registration with the scheduler happens asynchronously, hence the wait for a RUNNING
        // worker.
        waitFor(() -> scheduler.getWorkers().containsValue("RUNNING"));
    }

    @Test
    @Order(2)
    void runsADispatchedJobWithItsRenderedScriptAndLogs() throws BizException {
        long historyId = run(1);
        // Job 1 is a script job, and ScriptLogJob logs each line. The expected lines are the
        // script after rendering with the fixed fire time.
        assertTrue(await(historyId, h -> h.getSuccess() != null).getSuccess());
        assertEquals(Arrays.asList("select count(*) from mall.orders where dt = '20261217'",
                "insert into mall.orders_report_20261217 select * from mall.orders"), logs(historyId));
    }

    @Test
    @Order(2)
    void unknownRunTypeOrThrowingJobEndsInFailureCallback() throws BizException {
        // Job 2 has run type python, which maps to no job class, so WorkerJobRunnable fails before
        // creating a job. The callback carries the exception text.
        long unknown = run(2);
        assertEquals("未知的任务类型:python", await(unknown, h -> h.getSuccess() != null).getMessage());
        assertFalse(scheduler.history(unknown).getSuccess());
        // The only log line is the failure prefix followed by the same text.
        assertEquals(Collections.singletonList("任务执行失败:未知的任务类型:python"), logs(unknown));

        // The scheduler's log service is down as well, so the failure's own log line fails too.
        ClientHttpRequestInterceptor logServiceDown = (request, body, execution) -> {
            if (request.getURI().getPath().endsWith("/acceptLog")) {
                throw new IOException("日志服务不可用");
            }
            return execution.execute(request, body);
        };
        List<ClientHttpRequestInterceptor> rpc = worker.getBean("advancedFeignRestTemplate", RestTemplate.class).getInterceptors();
        // Cleared in finally because the other order-2 tests share the same static Gate.
        Gate.failure = "拦截失败";
        rpc.add(logServiceDown);
        try {
            long failing = run(1);
            // The failure result still arrives although its own log line could not be sent,
            // because the runnable swallows that logging error.
            assertEquals("拦截失败", await(failing, h -> h.getSuccess() != null).getMessage());
        } finally {
            Gate.failure = null;
            rpc.remove(logServiceDown);
        }

        // The cluster is unreachable when the job ends: its key is still cleared.
        JobLogService logService = worker.getBean(JobLogService.class);
        // Saved so that the real session service is put back in finally.
        Object sessions = ReflectionTestUtils.getField(logService, "jobLogSessionService");
        JobLogSessionService offline = mock(JobLogSessionService.class);
        // Every releaseLog on the replacement session service now throws, as it would with an
        // unreachable cluster.
        doThrow(new IllegalStateException("集群不可用")).when(offline).releaseLog(any());
        ReflectionTestUtils.setField(logService, "jobLogSessionService", offline);
        try {
            JobKey jobKey = new JobKey("action", run(1));
            assertTrue(await(jobKey.getHistoryId(), h -> h.getSuccess() != null).getSuccess());
            // The key still leaves the running set because clearJob runs before releaseLog in the
            // runnable's finally block.
            waitFor(() -> !worker.getBean(WorkerScheduleJobManager.class).findAllRunningJobs().contains(jobKey));
        } finally {
            ReflectionTestUtils.setField(logService, "jobLogSessionService", sessions);
        }
    }

    @Test
    @Order(2)
    void capacityPausesFetchingAndAHeldKeyStartsOnce() throws BizException {
        WorkerScheduleJobManager manager = worker.getBean(WorkerScheduleJobManager.class);
        // With the gate closed, each job the worker picks up blocks in preHandle, so two runs fill
        // the max-job-size of 2.
        Gate.closed = true;
        long first = run(1);
        long second = run(1);
        long third;
        try {
            await(first, h -> h.getAddress() != null);
            await(second, h -> h.getAddress() != null);
            // Fetching pauses once both slots are taken.
            waitFor(() -> !manager.canConsumer());
            third = run(1);
            // Resubmitting a key that is already running must not start a second copy, so the
            // first run's ack count stays at 1.
            manager.submitScheduleJob(new JobKey("action", first), JobLevel.NORMAL);
            // Three seconds give the worker time to fetch or restart a job wrongly before the ack
            // counts are checked.
            sleep(3000);
            assertEquals(1, scheduler.history(first).getAcks());
            // The third run was never taken while capacity was full.
            assertEquals(0, scheduler.history(third).getAcks());
        } finally {
            Gate.closed = false;
        }
        // Opening the gate lets the two held jobs finish and frees their slots, so the third run
        // completes with success.
        assertTrue(await(third, h -> h.getSuccess() != null).getSuccess());
        assertTrue(manager.canConsumer());
    }

    @Test
    @Order(2)
    void cpuOverloadPausesFetching() throws BizException {
        MonitorProperties monitorProperties = worker.getBean(MonitorProperties.class);
        // A negative limit per core is exceeded by any load, so the monitor should stop fetching.
        monitorProperties.setMaxCpuLoadPerCore(-1f);
        long historyId;
        try {
            // Gives the monitor time to observe the new limit before the job is queued.
            sleep(1500);
            historyId = run(1);
            sleep(4000);
            assertEquals(0, scheduler.history(historyId).getAcks());
        } finally {
            // Set back to 3 in finally, so fetching resumes and later tests are not blocked.
            monitorProperties.setMaxCpuLoadPerCore(3f);
        }
        // Once the limit is raised, the queued job is fetched and succeeds.
        assertTrue(await(historyId, h -> h.getSuccess() != null).getSuccess());
    }

    @Test
    @Order(2)
    void cancelStopsAHeldJobAndListsNoMore() throws BizException {
        WorkerScheduleJobManager manager = worker.getBean(WorkerScheduleJobManager.class);
        Gate.closed = true;
        try {
            long historyId = run(1);
            await(historyId, h -> h.getAddress() != null);
            JobKey jobKey = new JobKey("action", historyId);
            // The key appears in the running set only after the worker has taken the job, so
            // cancel has something to stop.
            waitFor(() -> manager.findAllRunningJobs().contains(jobKey));
            manager.cancelJob(jobKey);
            // cancelJob drops the key at once, without waiting for the job thread.
            assertFalse(manager.findAllRunningJobs().contains(jobKey));
            sleep(1000);
            // After a second there is still no result and no log line, so a cancelled held job
            // reports nothing.
            assertNull(scheduler.history(historyId).getSuccess());
            assertEquals(Collections.emptyList(), logs(historyId));
        } finally {
            Gate.closed = false;
        }
    }

    @Test
    @Order(2)
    void refusedAckIsNotRetriedAndUntrackedCallbackSendsNothing() throws BizException {
        WorkerScheduleJobManager manager = worker.getBean(WorkerScheduleJobManager.class);
        long start = System.currentTimeMillis();
        // History 424242 is unknown to the scheduler, so its ack is refused. The call must return
        // within five seconds, which means no retry loop, and the key must not be kept.
        manager.submitScheduleJob(new JobKey("action", 424242L), JobLevel.NORMAL);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(manager.findAllRunningJobs().contains(new JobKey("action", 424242L)));

        // This worker is not running job 3's history, so a callback for that key is dropped and
        // the scheduler records no result.
        long otherApp = run(3);
        JobCallback callback = new JobCallback();
        callback.setJobKey(new JobKey("action", otherApp));
        callback.setSuccess(true);
        manager.jobCallback(callback);
        assertNull(scheduler.history(otherApp).getSuccess());
    }

    @Test
    @Order(2)
    void liveLogSessionGetsTheJobsLines() throws BizException {
        JobLogSessionService sessions = worker.getBean(JobLogSessionService.class);
        // The session is opened while the job is held, so it exists before any line is written.
        Gate.closed = true;
        long historyId = run(1);
        String session;
        try {
            await(historyId, h -> h.getAddress() != null);
            session = sessions.createSession(new JobKey("action", historyId));
        } finally {
            Gate.closed = false;
        }
        await(historyId, h -> h.getSuccess() != null);
        // Both sides are sorted because the session and the scheduler may receive the lines in
        // different orders.
        assertEquals(logs(historyId).stream().sorted().collect(Collectors.toList()), sessions.fetchJobLog(session).getLogs()
                .stream().map(JobLog::getLogContent).sorted().collect(Collectors.toList()));
        // After the job ends and its log is released, the session reports that it no longer
        // exists.
        assertFalse(sessions.fetchJobLog(session).isHasSession());
    }

    @Test
    @Order(2)
    void remoteJobManagement() throws BizException {
        RemoteJobApiService api = remote(RemoteJobApiService.class);
        assertEquals("每日订单报表", api.findOneJob(1L).getName());
        JobScriptParams script = new JobScriptParams();
        script.setJobId(3L);
        script.setScript("reconcile ${month} --strict");
        // A round trip: the updated script reads back unchanged, with its placeholder left as
        // written.
        api.updateJobScript(script);
        assertEquals("reconcile ${month} --strict", api.findJobScript(3L));
        SearchJobParams search = new SearchJobParams();
        search.setKeyword("订单");
        search.setRunType("script");
        // Searching space report for the keyword with run type script finds only job 1.
        assertEquals(Collections.singletonList(1L), api.searchJob("report", search).stream().map(JobDto::getId).collect(Collectors.toList()));
        // Each call flips the auto flag and answers the new value, so two calls return true and
        // then false.
        assertTrue(api.toggleJobAuto(2L));
        assertFalse(api.toggleJobAuto(2L));
        // An unknown job id comes back from the server as a BizException carrying the server's
        // message.
        assertEquals("任务不存在:99", assertThrows(BizException.class, () -> run(99)).getMessage());
    }

    @Test
    @Order(2)
    void remoteLookups() {
        assertEquals("script", remote(RemoteJobInfoService.class).findJobInfo(1L).getRunType());
        // The python type is registered for the app although the worker has no job class for it,
        // which is the case job 2 exercises.
        assertEquals(Arrays.asList("script", "python"), remote(RemoteJobTypeService.class).findJobTypeByApp("linglong-example")
                .stream().map(JobTypeDto::getRunType).collect(Collectors.toList()));
        assertEquals("订单日报", remote(RemoteReportTemplateService.class).findReportTemplate(1L).getName());
        RemoteSpaceService spaces = remote(RemoteSpaceService.class);
        assertEquals("财务空间", spaces.findSpace("finance").getName());
        assertEquals(1, spaces.findSpaces(Collections.singletonList("report")).size());
        assertEquals(2, spaces.findAuthorizationSpaces().size());
    }

    @Test
    @Order(3)
    void remoteLogsPageAndApiCallsArrive() throws BizException {
        // Runs after the order-2 tests on a fresh job whose two log lines are known.
        long historyId = run(1);
        await(historyId, h -> h.getSuccess() != null);
        JobLogSearchParams search = new JobLogSearchParams();
        search.setHistoryId(historyId);
        // Pages start at 1, so page 2 with size 1 is exactly the second log line.
        search.setPageNo(2);
        search.setPageSize(1);
        List<JobLogDto> page = remote(RemoteWorkerLoggerService.class).findJobLogs(search);
        assertEquals(Collections.singletonList(logs(historyId).get(1)), page.stream().map(JobLogDto::getLogContent).collect(Collectors.toList()));

        ApiResolver apiResolver = new ApiResolver();
        apiResolver.setJobKey(new JobKey("action", historyId));
        apiResolver.setApiName("report.refresh");
        remote(RemoteJobLogApiService.class).accept(apiResolver);
        // The scheduler keeps the API calls it received, and this one must be among them.
        assertTrue(scheduler.getApiCalls().contains(apiResolver));
    }

    @Test
    @Order(3)
    void workerExceptionAnswersAFailedResult() {
        // A plain RestTemplate without load balancing, aimed straight at the worker's own port.
        Map<?, ?> body = new RestTemplate().getForObject("http://localhost:" + port(worker) + "/test/fail", Map.class);
        // The worker answers a WorkerException with a body holding success false and the exception
        // message.
        assertEquals(ImmutableMap.of("success", false, "message", "暂不可用"), body);
    }

    @Test
    @Order(4)
    void shutdownStopsFetchingAndSendsStopWorker() throws BizException {
        // Must run last because every other test needs the worker open.
        worker.close();
        // Checked right after close, so the STOPPED status must arrive during shutdown itself.
        assertTrue(scheduler.getWorkers().containsValue("STOPPED"));
        RunJobParams params = new RunJobParams();
        params.setJobId(1L);
        params.setFireTime(new Date());
        // The worker's remote beans are gone with its context, so the job is started directly
        // through the server's catalog.
        long historyId = server.getBean(StandInCatalog.class).runJob(params).getHistoryId();
        sleep(1500);
        // No ack arrives within 1.5 seconds because the closed worker no longer fetches.
        assertEquals(0, scheduler.history(historyId).getAcks());
    }
}
