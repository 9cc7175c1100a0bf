/*
 * Builds the JSON result maps that a worker returns, always setting a success flag and adding
 * either data or a failure message.
 */
package cn.com.talrevex.linglong.client.domain.responce;

import com.alibaba.fastjson.JSONObject;

/**
 * The private constructor means these factories are the only way to build one, so each of them
 * sets the success key.
 */
public class WorkerResult extends JSONObject {
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";
    public static final String DATA = "data";

    private WorkerResult() {
    }

    public static WorkerResult successResult() {
        WorkerResult resp = new WorkerResult();
        resp.put(SUCCESS, true);
        return resp;
    }

    /**
     * A JSONObject argument picks this overload, so its keys are merged flat into the result
     * instead of nested under data, and a success key in the model would overwrite the flag.
     */
    public static WorkerResult successResult(JSONObject model) {
        WorkerResult resp = new WorkerResult();
        resp.put(SUCCESS, true);
        resp.putAll(model);
        return resp;
    }

    public static WorkerResult successResult(Object obj) {
        WorkerResult resp = new WorkerResult();
        resp.put(SUCCESS, true);
        resp.put(DATA, obj);
        return resp;
    }

    public static WorkerResult failResult(String message) {
        WorkerResult resp = new WorkerResult();
        resp.put(SUCCESS, false);
        resp.put(MESSAGE, message);
        return resp;
    }

    /**
     * A throwable with no message gives a null message value.
     */
    public static WorkerResult failResult(Throwable e) {
        WorkerResult resp = new WorkerResult();
        resp.put(SUCCESS, false);
        resp.put(MESSAGE, e.getMessage());
        return resp;
    }

    public boolean isSuccess() {
        return this.getBoolean(SUCCESS);
    }

    public String getMessage() {
        return this.getString(MESSAGE);
    }
}
