/*
 * A job that writes its rendered script to the job log, one entry per line, and stops early once
 * cancelled.
 */
package cn.com.talrevex.linglong.example;

import cn.com.talrevex.linglong.client.job.jobs.AbstractJob;
import cn.com.talrevex.linglong.client.job.jobs.JobContext;

/**
 * 把渲染后的脚本逐行写入作业日志
 */
public class ScriptLogJob extends AbstractJob {

    @Override
    public void run() {
        JobContext jobContext = getJobContext();
        // Splits on "\n" only, so a script with "a\r\nb" logs "a\r" and then "b".
        for (String line : jobContext.getScript().split("\n")) {
            // Checked before each line, so a cancel between lines stops further output; lines
            // already sent stay in the log.
            if (!isRunning()) {
                return;
            }
            jobContext.getLogger().info(line);
        }
    }
}
