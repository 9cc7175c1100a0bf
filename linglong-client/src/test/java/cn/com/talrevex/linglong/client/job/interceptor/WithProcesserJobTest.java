/*
 * Checks WithProcesserJob's interceptor chain with recording stubs. Each interceptor and the job
 * append to the shared calls list, so one assertion on that list proves both which steps ran and
 * their order. JUnit by default creates a new test instance for each method, so each test starts
 * with an empty list.
 */
package cn.com.talrevex.linglong.client.job.interceptor;

import cn.com.talrevex.linglong.client.exception.WorkerException;
import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WithProcesserJobTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * pass is the value preHandle returns. postThrows makes postHandle throw an
     * IllegalStateException carrying the interceptor's name, after it has recorded its call.
     */
    private JobInterceptor interceptor(String name, boolean pass, boolean postThrows) {
        return new JobInterceptor() {
            @Override
            public boolean preHandle(AbstractJob job) {
                calls.add("pre " + name);
                return pass;
            }

            @Override
            public void postHandle(AbstractJob job) {
                calls.add("post " + name);
                if (postThrows) {
                    throw new IllegalStateException(name);
                }
            }
        };
    }

    private WithProcesserJob chain(boolean jobThrows, JobInterceptor... interceptors) {
        WithProcesserJob processerJob = new WithProcesserJob();
        processerJob.setInterceptors(Arrays.asList(interceptors));
        processerJob.setJob(new AbstractJob() {
            @Override
            public void run() throws WorkerException {
                calls.add("run");
                if (jobThrows) {
                    throw new WorkerException("boom");
                }
            }
        });
        return processerJob;
    }

    @Test
    void refusingInterceptorStopsJobAndTheInterceptorsAfterIt() throws WorkerException {
        // Because b refuses, only a, whose preHandle passed, gets its postHandle. c is never
        // asked, and the job never runs.
        chain(false, interceptor("a", true, false), interceptor("b", false, false), interceptor("c", true, false)).run();
        assertEquals(Arrays.asList("pre a", "pre b", "post a"), calls);
    }

    @Test
    void postHandleRunsInReverseWhenRunThrowsAndSurvivesAFailingPostHandle() {
        WithProcesserJob processerJob = chain(true, interceptor("a", true, false), interceptor("b", true, true));
        // The expected list shows postHandle running in reverse order even after run throws. b's
        // throwing postHandle does not stop a's, and the WorkerException from run is what reaches
        // the caller.
        assertThrows(WorkerException.class, processerJob::run);
        assertEquals(Arrays.asList("pre a", "pre b", "run", "post b", "post a"), calls);
    }
}
