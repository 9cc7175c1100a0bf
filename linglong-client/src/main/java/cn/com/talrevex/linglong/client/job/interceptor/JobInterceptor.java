/*
 * Hooks run before and after a job; by default the job proceeds and nothing happens afterwards, so
 * an implementation may override either hook alone.
 */
package cn.com.talrevex.linglong.client.job.interceptor;

import cn.com.talrevex.linglong.client.exception.WorkerException;
import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;

/**
 * 拦截器
 *
 */
public interface JobInterceptor {

    /**
     * 前置处理
     *
     * @return true: 不阻断后续步骤; false: 阻断
     */
    default boolean preHandle(AbstractJob job) throws WorkerException {
        return true;
    }

    /**
     * 后置处理
     */
    default void postHandle(AbstractJob job) {
        // ignore
    }
}
