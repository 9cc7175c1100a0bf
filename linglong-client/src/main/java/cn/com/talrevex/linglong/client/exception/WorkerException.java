/*
 * A checked failure of a job or interceptor; its message becomes the failure text in the result
 * callback.
 */
package cn.com.talrevex.linglong.client.exception;

/**
 * Worker执行中的异常
 */
public class WorkerException extends Exception {

    public WorkerException(String message) {
        super(message);
    }

    public WorkerException(String message, Throwable cause) {
        super(message, cause);
    }
}
