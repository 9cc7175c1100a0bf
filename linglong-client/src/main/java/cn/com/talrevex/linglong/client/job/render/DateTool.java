package cn.com.talrevex.linglong.client.job.render;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间渲染工具: ${now} 为 yyyy-MM-dd HH:mm:ss, ${now.yyyyMMdd} 按给定格式
 */
public class DateTool {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final Date date;

    public DateTool(Date date) {
        this.date = date;
    }

    /**
     * Velocity resolves ${now.pattern} through this method.
     */
    public String get(String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    @Override
    public String toString() {
        return get(DEFAULT_PATTERN);
    }
}
