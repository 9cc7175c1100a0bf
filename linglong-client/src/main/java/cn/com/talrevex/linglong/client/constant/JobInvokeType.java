package cn.com.talrevex.linglong.client.constant;

/**
 * 任务调用类型
 *
 */
public class JobInvokeType {

    /**
     * 自动执行
     */
    public static final String ACTION="action";

    /**
     * 调试执行
     */
    public static final String DEBUG="debug";
}
