/*
 * Binds settings under the linglong.sdk prefix; the one flag, testModel, defaults to false when
 * unset.
 */
package cn.com.talrevex.linglong.client;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("linglong.sdk")
public class WorkerSdkProperties {

    private Boolean testModel = false;
}
