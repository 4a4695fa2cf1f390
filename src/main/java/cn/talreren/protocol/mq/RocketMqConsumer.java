/*
 * Abstract base for MQ consumers built on the lifecycle base class. It holds the shared config and
 * derives the group and message model from it, while subclasses supply unsubscribe and
 * sendMessageBack.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.LifecycleBase;
import cn.talreren.exception.LOException;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

public abstract class RocketMqConsumer extends LifecycleBase {

    protected MqConfigHelper.MqConfigAttrs mqConfigAttrs;

    public RocketMqConsumer(MqConfigHelper.MqConfigAttrs mqConfigAttrs) {
        this.mqConfigAttrs = mqConfigAttrs;
    }

    public abstract void unsubscribe(String topic);

    public abstract void sendMessageBack(MessageExt mqMsg) throws LOException;

    /**
     * The consumer group is the configured gear name.
     */
    public String getGroup() {
        return mqConfigAttrs.getGearName();
    }

    public MessageModel getMessageModel() {
        return mqConfigAttrs.getMessageModel();
    }
}
