/*
 * Gate that the worker consumer checks before each job fetch.
 */
package cn.com.talrevex.linglong.client.job.consumer;

public interface JobConsumerAssert {

    boolean canConsumer();
}
