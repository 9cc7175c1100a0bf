/*
 * Buffers job log entries in cluster-wide Hazelcast structures for viewers that poll by session.
 * Each session is recorded three ways: its last access time, its job key mapped to sessions, and
 * its session mapped back to the job key. acceptLog copies each entry into the buffer of every
 * live session of that job. fetchJobLog drains the buffer and refreshes the access time.
 * scanSession closes sessions idle for more than ten seconds whenever it is called, and releaseLog
 * ends the sessions of a job.
 */
package cn.com.talrevex.linglong.client.service.logger;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import cn.com.talrevex.linglong.client.domain.responce.FetchJobLogResult;
import cn.com.talrevex.wolf.utils.UUIDUtils;

import com.google.common.collect.Sets;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 作业日志List操作
 *
 */
public class JobLogSessionService {

    /**
     * The timeout is ten seconds, in milliseconds, measured against the last create or fetch time.
     */
    private static final long SESSION_TIMEOUT = 10 * 1000;

    @Resource
    private HazelcastInstance linglongHazelcastClient;

    private MultiMap<String, JobLog> jobLogMultimap;
    private MultiMap<String, String> sessionMultimap;
    private IMap<String, Long> sessionTimeMap;
    private IMap<String, String> sessionBiMap;

    @PostConstruct
    public void init() {
        // 作业操作面板日志同步的缓存
        jobLogMultimap = linglongHazelcastClient.getMultiMap("JobLogSessionService.jobLogMultimap");
        // The structures are looked up by fixed names, so every client of the same cluster shares
        // the same data.
        sessionMultimap = linglongHazelcastClient.getMultiMap("JobLogSessionService.sessionMultimap");
        sessionTimeMap = linglongHazelcastClient.getMap("JobLogSessionService.sessionTimeMap");
        sessionBiMap = linglongHazelcastClient.getMap("JobLogSessionService.sessionBiMap");
    }

    /**
     * 创建操作面板日志同步Session
     *
     * @param jobKey trigger的key
     * @return session
     */
    public String createSession(JobKey jobKey) {
        String sessionId = UUIDUtils.createUUID();

        // The access time is what makes a session live; acceptLog skips any session that lacks it.
        sessionTimeMap.put(sessionId, System.currentTimeMillis());
        sessionMultimap.put(jobKey.key(), sessionId);
        sessionBiMap.put(sessionId, jobKey.key());

        return sessionId;
    }

    /**
     * 通过session获取作业日志
     *
     * @param sessionId 作业操作面板日志同步sessionId
     * @return 作业操作面板日志List
     */
    public FetchJobLogResult fetchJobLog(String sessionId) {
        FetchJobLogResult result = new FetchJobLogResult();

        // An expired or released session reports hasSession false and is not revived, but any logs
        // still buffered for it are still drained.
        boolean hasSession = sessionTimeMap.containsKey(sessionId);
        if (hasSession) {
            sessionTimeMap.put(sessionId, System.currentTimeMillis());
        }

        result.setHasSession(hasSession);
        // Removing the entries returns them, so each log is delivered once and then dropped.
        result.setLogs(jobLogMultimap.remove(sessionId));

        return result;
    }

    /**
     * 通过session关闭作业操作面板日志同步
     *
     * @param sessionId 作业操作面板日志同步sessionId
     */
    public void closeSession(String sessionId) {
        sessionTimeMap.remove(sessionId);
        jobLogMultimap.remove(sessionId);

        // The reverse map yields the job key, so only this session is removed from that job's set.
        String jobKey = sessionBiMap.remove(sessionId);
        if (StringUtils.isNotBlank(jobKey)) {
            sessionMultimap.remove(jobKey, sessionId);
        }
    }

    /**
     * 扫描过期Session
     */
    public void scanSession() {
        // The keys are copied first because closeSession removes entries while the loop runs. For
        // example, a session last fetched at 3 s and scanned at 14 s is idle 11000 ms, which
        // exceeds 10000 ms, so it is closed.
        Set<String> sessionIdSet = Sets.newHashSet(sessionBiMap.keySet());
        for (String sessionId : sessionIdSet) {
            Long time = sessionTimeMap.get(sessionId);
            // A missing time means releaseLog already ended the session, so it is cleaned up here
            // as well.
            if (Objects.isNull(time) || System.currentTimeMillis() - time > SESSION_TIMEOUT) {
                closeSession(sessionId);
            }
        }
    }

    /**
     * 加入日志
     *
     * @param jobKey trigger key
     * @param jobLog job日志内容
     */
    void acceptLog(JobKey jobKey, JobLog jobLog) {
        Collection<String> sessionIds = sessionMultimap.get(jobKey.key());
        for (String sessionId : sessionIds) {
            // A session whose time was removed gets no new logs, but its reverse entry remains
            // until scanSession runs.
            if (!sessionTimeMap.containsKey(sessionId)) {
                continue;
            }
            jobLogMultimap.put(sessionId, jobLog);
        }
    }

    /**
     * 通过trigger的key结束session
     *
     * @param jobKey trigger的key
     */
    public void releaseLog(JobKey jobKey) {
        // Only the access times are cleared here, leaving the buffered logs for one last fetch,
        // which reports hasSession false.
        Collection<String> sessionIds = sessionMultimap.get(jobKey.key());
        for (String sessionId : sessionIds) {
            sessionTimeMap.remove(sessionId);
        }

        // This drops the job key with all of its session ids at once.
        sessionMultimap.remove(jobKey.key());
    }
}
