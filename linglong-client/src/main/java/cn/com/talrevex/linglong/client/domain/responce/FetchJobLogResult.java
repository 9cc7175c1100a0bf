/*
 * Response body for a job-log fetch: whether a session exists, plus the collected job logs.
 */
package cn.com.talrevex.linglong.client.domain.responce;

import cn.com.talrevex.linglong.client.service.logger.JobLog;

import java.io.Serializable;
import java.util.Collection;

import lombok.Data;

@Data
public class FetchJobLogResult implements Serializable {

    private boolean hasSession;

    private Collection<JobLog> logs;
}
