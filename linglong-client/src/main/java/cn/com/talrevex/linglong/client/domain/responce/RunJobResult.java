/*
 * Response body for a job run, carrying the history id of the run.
 */
package cn.com.talrevex.linglong.client.domain.responce;

import java.io.Serializable;

import lombok.Data;

@Data
public class RunJobResult implements Serializable {

    private Long historyId;
}
