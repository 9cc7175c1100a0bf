/*
 * Wraps one job with interceptors: preHandle runs in list order, the wrapped job runs only if each
 * returns true and the job still reports running, then postHandle unwinds in reverse over the
 * interceptors that passed. Cancel, running state and context are delegated to the wrapped job;
 * with no job set, run does nothing, isRunning is false and the context is null.
 */
package cn.com.talrevex.linglong.client.job.interceptor;

import cn.com.talrevex.linglong.client.exception.WorkerException;
import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;
import cn.com.talrevex.linglong.client.job.jobs.JobContext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带有拦截器的任务处理流程
 *
 */
public class WithProcesserJob extends AbstractJob {

    private static final Logger log = LoggerFactory.getLogger(WithProcesserJob.class);

    private AbstractJob job;

    private List<JobInterceptor> interceptors = Collections.emptyList();

    /**
     * 记录拦截器的执行progress
     */
    private int interceptorIndex = -1;

    public void setInterceptors(List<JobInterceptor> interceptors) {
        this.interceptors = interceptors;
    }

    public void setJob(AbstractJob job) {
        this.job = job;
    }

    @Override
    public void run() throws WorkerException {
        if (Objects.isNull(job)) {
            return;
        }
        try {
            if (applyPreHandle(job) && job.isRunning()) {
                job.run();
            }
        } finally {
            // In finally, so interceptors that passed still get postHandle when a preHandle or the
            // job throws.
            applyPostHandle(job);
        }
    }

    @Override
    protected void cancelInternal() {
        if (Objects.nonNull(job) && job.isRunning()) {
            job.cancel();
        }
    }

    @Override
    public JobContext getJobContext() {
        return Optional.ofNullable(job).map(AbstractJob::getJobContext).orElse(null);
    }

    @Override
    public boolean isRunning() {
        if (Objects.isNull(job)) {
            return false;
        }
        return job.isRunning();
    }

    /**
     * Leaves interceptorIndex at the last interceptor whose preHandle returned true, -1 if none
     * did; with three interceptors and the second returning false, it stays 0 and false is
     * returned.
     */
    private boolean applyPreHandle(AbstractJob job) throws WorkerException {
        if (interceptors.size() != 0) {
            for (int i = 0; i < interceptors.size(); i++) {
                JobInterceptor interceptor = interceptors.get(i);
                if (!interceptor.preHandle(job)) {
                    return false;
                }
                this.interceptorIndex = i;
            }
        }
        return true;
    }

    private void applyPostHandle(AbstractJob job) {
        if (interceptors.size() != 0) {
            // Walks back from interceptorIndex so only interceptors that passed are unwound; a
            // throw from one is logged and the rest still run.
            for (int i = this.interceptorIndex; i >= 0; i--) {
                JobInterceptor interceptor = interceptors.get(i);
                try {
                    interceptor.postHandle(job);
                } catch (Throwable ex) {
                    log.error("HandlerInterceptor.afterCompletion threw exception", ex);
                }
            }
        }
    }
}
