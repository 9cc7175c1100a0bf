/*
 * Serializable value object carrying a job key, an API name and a params string; Lombok @Data
 * supplies accessors, equals and hashCode.
 */
package cn.com.talrevex.linglong.client.domain.params;

import cn.com.talrevex.linglong.client.domain.dto.JobKey;
import lombok.Data;

import java.io.Serializable;

/**
 * Api类型的调用方式
 */
@Data
public class ApiResolver implements Serializable {
    private JobKey jobKey;
    private String apiName;
    private String params;

    @Override
    public String toString() {
        // String fields are quoted; jobKey is rendered through its own toString.
        return "ApiResolver{jobKey=" + jobKey + ", apiName='" + apiName + '\'' + ", params='" + params + '\'' + '}';
    }
}
