/*
 * Callback contract that takes a batch of messages and returns a RocketMQ concurrent-consume
 * status.
 */
package cn.talreren.protocol.mq;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;

import java.util.List;

/**
 * message consume
 *
 */
public interface MqMsgConsumer<T> {

    ConsumeConcurrentlyStatus consumeMsg(List<T> msgs);

}
