/*
 * Three priority levels a job can carry, highest first.
 */
package cn.com.talrevex.linglong.client.service.channel;

/**
 * 任务的优先级别
 */
public enum JobLevel {
    HIGH,
    NORMAL,
    LOW
}
