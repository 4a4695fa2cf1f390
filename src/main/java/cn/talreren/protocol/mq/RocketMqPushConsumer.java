/*
 * Wraps a RocketMQ DefaultMQPushConsumer in the lifecycle hooks. initInternal creates the client
 * and copies tuning values from the config, so subscribe, register, updateCorePoolSize and
 * unsubscribe work only after it has run. Subscriptions and the listener are set before
 * startInternal starts the client, and stopInternal shuts it down. register adapts an
 * MqMsgConsumer to the library's concurrent listener and turns any outcome other than success into
 * a retry.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.LifecycleState;
import cn.talreren.exception.LOException;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMqPushConsumer extends RocketMqConsumer {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private DefaultMQPushConsumer defaultMQPushConsumer;

    private ThreadPoolExecutor executor;

    public RocketMqPushConsumer(MqConfigHelper.MqConfigAttrs mqConfigAttrs, ThreadPoolExecutor executor) {
        super(mqConfigAttrs);
        this.executor = executor;
    }

    /**
     * 订阅主题
     * @param topic 主题
     * @param subExpression 表达式
     * @throws LOException
     */
    public void subscribe(String topic, String subExpression) throws LOException {
        try {
            // Any failure, including the NullPointerException raised when initInternal has not run
            // yet, is rethrown as LOException.
            defaultMQPushConsumer.subscribe(topic, subExpression);
        } catch (Exception e) {
            throw new LOException(e);
        }
    }

    /**
     * 更新消费线程池大小
     * @param corePoolSize 线程池大小
     */
    public void updateCorePoolSize(int corePoolSize) {
        // Adjusts the core size of the client's consume thread pool, the same pool sized by
        // consumeThreadMin/Max at init.
        defaultMQPushConsumer.updateCorePoolSize(corePoolSize);
    }

    /**
     * 消息处理类注册
     * @param mqMsgConsumer 消息处理类
     */
    public void register(MqMsgConsumer<MessageExt> mqMsgConsumer) {
        // The listener is called on the client's consume threads, so mqMsgConsumer may receive
        // several batches at the same time.
        MessageListenerConcurrently rocketMqMessageListener = new MessageListenerConcurrently() {

            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                            ConsumeConcurrentlyContext context) {
                try {
                    ConsumeConcurrentlyStatus mqStatus = mqMsgConsumer.consumeMsg(msgs);
                    // A null or non-success status, like a thrown exception below, returns
                    // RECONSUME_LATER, so every message in the batch is queued for redelivery.
                    if (ConsumeConcurrentlyStatus.CONSUME_SUCCESS.equals(mqStatus)) {
                        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                    } else {
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                } catch (Exception e) {
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }

            }
        };
        defaultMQPushConsumer.registerMessageListener(rocketMqMessageListener);
    }

    public DefaultMQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    /**
     * Replaces the client directly; a later initInternal overwrites whatever was set here.
     */
    public void setDefaultMQPushConsumer(DefaultMQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
    }

    @Override
    protected void initInternal() throws LOException {
        // The gear name serves as the consumer group and, through getGroup, also as the instance
        // name.
        defaultMQPushConsumer = new DefaultMQPushConsumer(mqConfigAttrs.getGearName());
        defaultMQPushConsumer.setInstanceName(getGroup());
        defaultMQPushConsumer.setClientCallbackExecutorThreads(mqConfigAttrs.getClientCallbackExecutorThreads());
        defaultMQPushConsumer.setPollNameServerInteval(mqConfigAttrs.getPollNameServerInteval());
        defaultMQPushConsumer.setHeartbeatBrokerInterval(mqConfigAttrs.getHeartbeatBrokerInterval());
        defaultMQPushConsumer.setPersistConsumerOffsetInterval(mqConfigAttrs.getPersistConsumerOffsetInterval());
        // rocketmq-client 3.2.6 的 DefaultMQPushConsumerImpl 没有 setExecutor/setExt：消费线程数由下面的 consumeThreadMin/Max 设置
        defaultMQPushConsumer.setPullBatchSize(mqConfigAttrs.getPullBatchSize());
        // Caps how many messages reach one consumeMsg call, and the whole list shares one status.
        defaultMQPushConsumer.setConsumeMessageBatchMaxSize(mqConfigAttrs.getConsumeMessageBatchMaxSize());
        defaultMQPushConsumer.setMessageModel(getMessageModel());
        // When the group has no stored offset, consumption starts at the oldest retained message;
        // startInternal sets this again before start.
        defaultMQPushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        defaultMQPushConsumer.setConsumeThreadMin(mqConfigAttrs.getConsumeThreadMin());
        defaultMQPushConsumer.setConsumeThreadMax(mqConfigAttrs.getConsumeThreadMax());
        defaultMQPushConsumer.setPullInterval(mqConfigAttrs.getPullInterval());
        defaultMQPushConsumer.setConsumeConcurrentlyMaxSpan(mqConfigAttrs.getConsumeConcurrentlyMaxSpan());
        defaultMQPushConsumer.setPullThresholdForQueue(mqConfigAttrs.getPullThresholdForQueue());
    }

    @Override
    protected void startInternal() throws LOException {
        try {
            // Skips start when the lifecycle state already reads STARTED, so the client is not
            // started twice.
            if (!LifecycleState.STARTED.equals(this.getState())) {
                logger.info("{} starting...", getClass().getName());
                defaultMQPushConsumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
                defaultMQPushConsumer.start();
                logger.info("{} started...", getClass().getName());
            }
        } catch (Exception e) {
            throw new LOException(e);
        }

    }

    @Override
    protected void stopInternal() throws LOException {
        // The null check lets stop run without error when initInternal never created the client.
        if (defaultMQPushConsumer != null) {
            logger.info("{} shutdowning...", getClass().getName());
            defaultMQPushConsumer.shutdown();
            logger.info("{} shutdowned...", getClass().getName());
        }
    }

    @Override
    protected void destroyInternal() throws LOException {
    }

    @Override
    public void unsubscribe(String topic) {
        // Removes the topic's subscription from the client, and needs initInternal to have run.
        defaultMQPushConsumer.unsubscribe(topic);
    }

    @Override
    public void sendMessageBack(MessageExt mqMsg) throws LOException {
        try {
            // Hands the message back to the broker with delay level 0, and any failure is wrapped
            // in LOException.
            defaultMQPushConsumer.sendMessageBack(mqMsg, 0);
        } catch (Exception e) {
            throw new LOException(e);
        }
    }

}
