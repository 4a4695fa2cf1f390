/*
 * Extends the RocketMQ pull consumer so that registering a queue listener also records the topic
 * and, if the rebalance implementation has no subscription for it yet, builds one for the consumer
 * group with the MqConstant.ROCKET_MQ_TAG_ALL tag expression. All of this runs under the lock of
 * the registered-topics collection, and any failure while building the subscription is rethrown as
 * the nested unchecked MqRuntimeException.
 */
package cn.talreren.protocol.mq;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.MessageQueueListener;
import com.alibaba.rocketmq.common.filter.FilterAPI;
import com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData;

/**
 * rocketmq 消费者
 * 
 */
public class DefaultMQPullConsumerExt extends DefaultMQPullConsumer {
	
	public DefaultMQPullConsumerExt(final String consumerGroup) {
		super(consumerGroup);
	}

	@Override
	public void registerMessageQueueListener(String topic, MessageQueueListener listener) {
        // Holding the lock on the shared topic set keeps the add and the check-then-put on the
        // subscription table together when registrations run concurrently.
        synchronized (super.getRegisterTopics()) {
        	super.getRegisterTopics().add(topic);
        	if (!super.defaultMQPullConsumerImpl.getRebalanceImpl().getSubscriptionInner().containsKey(topic)) {
		        try {
		            SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(super.getConsumerGroup(), topic, MqConstant.ROCKET_MQ_TAG_ALL);
		            super.defaultMQPullConsumerImpl.getRebalanceImpl().getSubscriptionInner().putIfAbsent(topic, subscriptionData);
		        } catch (Exception e) {
		        	throw new MqRuntimeException(e);
		        }
        	}
            // A null listener leaves any listener set earlier in place.
            if (listener != null) {
            	super.setMessageQueueListener(listener);
            }
        }
    }
	
    public class MqRuntimeException extends RuntimeException {
    	/**
		 * 序列版本号
		 */
    	private static final long serialVersionUID = 1L;

        public MqRuntimeException() {
			super();
        }

        public MqRuntimeException(String message) {
			super(message);
        }

        public MqRuntimeException(Throwable throwable) {
			super(throwable);
        }

        public MqRuntimeException(String message, Throwable throwable) {
			super(message, throwable);
        }
    }
}
