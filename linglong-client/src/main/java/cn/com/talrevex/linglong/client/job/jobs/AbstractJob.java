/*
 * The base class for jobs. WorkerJobRunnable sets the context first and then calls run, and cancel
 * may arrive from another thread. Subclasses poll isRunning to stop early and can override
 * cancelInternal for extra cleanup.
 */
package cn.com.talrevex.linglong.client.job.jobs;

import cn.com.talrevex.linglong.client.exception.WorkerException;

/**
 * 作业的基类
 */
public abstract class AbstractJob {

    /**
     * Volatile so that a cancel from another thread is seen by a run loop polling isRunning; it
     * starts out true.
     */
    private volatile boolean running = true;

    private JobContext jobContext;

    /**
     * 执行作业
     */
    public abstract void run() throws WorkerException;

    /**
     * 取消作业: 先标记为停止, 再执行子类的取消逻辑
     */
    public void cancel() {
        // The flag is cleared first, so a job polling isRunning stops even if the hook below
        // throws or blocks.
        running = false;
        cancelInternal();
    }

    protected void cancelInternal() {
        // ignore
    }

    public boolean isRunning() {
        return running;
    }

    public JobContext getJobContext() {
        return jobContext;
    }

    public void setJobContext(JobContext jobContext) {
        this.jobContext = jobContext;
    }
}
