/*
 * Mutable bean for one pull-mode subscription: topic, consumer group, subscription expression and
 * the MqMsgConsumer that receives each RocketMQ MessageExt. All fields start null and are set
 * through setters.
 */
package cn.talreren.protocol.mq;

import com.alibaba.rocketmq.common.message.MessageExt;

/**
 * 拉模式下一个 topic 的订阅：消费组、订阅表达式（tags）与消息消费者
 */
public class SubScribe {

	private String topic;

	private String group;

	/**
	 * Passed on as a string; its syntax is not checked here.
	 */
	private String subExpression;

	private MqMsgConsumer<MessageExt> mqMsgConsumer;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getSubExpression() {
		return subExpression;
	}

	public void setSubExpression(String subExpression) {
		this.subExpression = subExpression;
	}

	public MqMsgConsumer<MessageExt> getMqMsgConsumer() {
		return mqMsgConsumer;
	}

	public void setMqMsgConsumer(MqMsgConsumer<MessageExt> mqMsgConsumer) {
		this.mqMsgConsumer = mqMsgConsumer;
	}
}
