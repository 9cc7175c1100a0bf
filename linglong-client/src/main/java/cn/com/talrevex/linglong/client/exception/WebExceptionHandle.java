/*
 * Turns any WorkerException thrown from a Spring controller into a failed WorkerResult body
 * holding the exception's message; other exceptions are not handled here.
 */
package cn.com.talrevex.linglong.client.exception;

import cn.com.talrevex.linglong.client.domain.responce.WorkerResult;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class WebExceptionHandle {

    @ExceptionHandler(WorkerException.class)
    public WorkerResult handleException(WorkerException e) throws Exception {
        return WorkerResult.failResult(e);
    }
}
