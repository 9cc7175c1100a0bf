/*
 * Closes a resource without throwing IOException. A null is skipped, and an IOException from close
 * is only logged as a warning; unchecked exceptions still propagate.
 */
package cn.com.talrevex.linglong.client.utils;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOUtils {

    private static final Logger log = LoggerFactory.getLogger(IOUtils.class);

    /**
     * 关闭资源, 忽略null, 关闭失败只记录日志
     */
    public static void closeSafely(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.warn("关闭资源失败", e);
        }
    }
}
