/*
 * Exports named services as RocketMQ subscriptions, sharing one consumer per export application
 * name (the group) across all of that group's topics. export works out a service's topic and tags,
 * then takes the push or pull path chosen by the box-wide consumer model. Both paths record the
 * topic's tag set in the group's MqConfig and map the service name to its group. unexport removes
 * one topic and stops and drops the group's consumer once no business topic is left. export and
 * unexport run under one lock, isExported reads the two concurrent maps without it, and any
 * failure during export stops every consumer and clears both maps.
 */
package cn.talreren.protocol.mq;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LifecycleException;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSExporter;

import com.alibaba.rocketmq.common.MixAll;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * mq service 服务导出
 * mq service export
 *
 */
public class MqLOSExporter implements LOSExporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Lock lock = new ReentrantLock();

    private FacadeMqService facadeMqService;

    private ThreadPoolExecutor executor;

    /**
     * Keyed by export application name; holds the consumer and the topics it has subscribed for
     * that group.
     */
    private ConcurrentHashMap<String, MqConfig> group2Config = new ConcurrentHashMap<>();

    /**
     * Reverse index from service name to group key, which isExported and unexport use to find the
     * group.
     */
    private ConcurrentHashMap<String, String> serviceName2Group = new ConcurrentHashMap<>();


    public MqLOSExporter() {

    }

    /**
     * The executor is handed to each push consumer this exporter creates; pull consumers are built
     * without it.
     */
    public MqLOSExporter(FacadeMqService facadeMqService, ThreadPoolExecutor executor) {
        this.facadeMqService = facadeMqService;
        this.executor = executor;
    }

    /**
     * Per-group state: one consumer plus the tag set subscribed for each topic. A topic present as
     * a key counts as subscribed, which is how a repeated topic is detected.
     */
    private class MqConfig {

        private Map<String, Set<String>> topicTagsMap = new HashMap<String, Set<String>>();

        private RocketMqConsumer mqConsumer;

        public MqConfig(RocketMqConsumer mqConsumer) {
            this.mqConsumer = mqConsumer;
        }

        public RocketMqConsumer getMqConsumer() {
            return mqConsumer;
        }

        public Map<String, Set<String>> getTopicTagsMap() {
            return topicTagsMap;
        }
    }

    /**
     * Returns false rather than throwing. A repeated service name, an illegal name, an unknown
     * topic or any exception while subscribing all end in stop(), which tears down every group,
     * not only the failing one.
     */
    @Override
    public boolean export(String exportApplicationName, String serviceName, Properties serviceConfig) {
        lock.lock();
        try {
            if (this.serviceName2Group.containsKey(serviceName)) {
                logger.error("Export service exception. serviceName dubole: {}.", serviceName);
                stop();
                return false;
            }
            if (!MqUtil.regularExpressionMatcher(serviceName, MqUtil.MQ_LOS_PATTERN)) {
                throw new LOException(String.format("mq serviceName[%s] contains illegal characters, allowing only %s", serviceName, MqUtil.MQ_LOS_PATTERN));
            }
            String topic = MqUtil.serviceName2Topic(serviceName);
            if (StringUtils.isEmpty(topic)) {
                throw new LOException("mq serviceName[" + serviceName + "] topic is not exsit");
            }
            // The properties entry is cast unchecked; a value of another type raises
            // ClassCastException, which the catch below turns into stop() and false.
            Map<String, String> properties = (Map<String, String>) serviceConfig.get(LOS.PROPERTIES);
            String tags = null;
            if (properties != null) {
                tags = properties.get(LOS.MQ_TAGS);
            }
            // Missing or empty tags fall back to ROCKET_MQ_TAG_ALL.
            if (StringUtils.isEmpty(tags)) {
                tags = MqConstant.ROCKET_MQ_TAG_ALL;
            }
            // Connection attributes come from the per-application (gear) config, but push versus
            // pull is read from the box config, so every group in a box uses the same model.
            MqConfigHelper.MqConfigAttrs mqConfigAttrs = MqConfigHelper.getGearMqConfig(exportApplicationName);
            MqConsumerModel consumerModel = MqConfigHelper.getBoxMqConfigAttrs().getConsumerModel();
            if (MqConsumerModel.PULL.equals(consumerModel)) {
                pull(exportApplicationName, serviceName, mqConfigAttrs, topic, tags);
            } else {
                push(exportApplicationName, serviceName, mqConfigAttrs, topic, tags);
            }
            logger.debug("Export service succeed. serviceName: {}, applicationName: {}.", serviceName, exportApplicationName);
        } catch (Exception e) {
            logger.error("Export service exception. serviceName: {}.", serviceName, e);
            stop();
            return false;
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Each consumer is stopped in its own try, so one failure does not leave the others running;
     * errors are only logged.
     */
    private void stop() {
        logger.error("MqLOSExport export service fail.stop consumer");
        for (MqConfig mqConfig : group2Config.values()) {
            try {
                mqConfig.getTopicTagsMap().clear();
                mqConfig.getMqConsumer().stop();
            } catch (Exception e) {
                logger.error("MqLOSExport export service fail.stop consumer:{}", e.getMessage(), e);
            }
        }
        // 已停止的 consumer 不再使用: 之后的 export 重新创建
        group2Config.clear();
        serviceName2Group.clear();
    }

    /**
     * An existing group subscribes the new topic on its already running consumer. A new group gets
     * a consumer that is initialised, given a DefaultMqMsgConsumer as its listener, subscribed,
     * and only then started. A topic already present in the group throws, which export turns into
     * a full stop.
     */
    private void push(String group, String serviceName, MqConfigHelper.MqConfigAttrs mqConfigAttrs, String topic, String tags) throws LOException {
        MqConfig mqConfig = group2Config.get(group);
        if (mqConfig != null) {
            Set<String> existTagSet = mqConfig.getTopicTagsMap().get(topic);
            if (existTagSet != null) {
                throw new LOException("gear[" + group + "] topic[" + topic + "] double");
            }
            existTagSet = MqUtil.tags2Set(tags);
            mqConfig.getTopicTagsMap().put(topic, existTagSet);
            String subExpression = MqUtil.tagsSet2MqSubExpression(existTagSet);
            ((RocketMqPushConsumer) mqConfig.getMqConsumer()).subscribe(topic, subExpression);
            serviceName2Group.put(serviceName, group);
        } else {
            RocketMqPushConsumer consumer = new RocketMqPushConsumer(mqConfigAttrs, executor);
            consumer.init();
            DefaultMqMsgConsumer mqMsgConsumer = new DefaultMqMsgConsumer(group, facadeMqService);
            consumer.register(mqMsgConsumer);
            mqConfig = new MqConfig(consumer);
            group2Config.put(group, mqConfig);
            Set<String> existTagSet = MqUtil.tags2Set(tags);
            mqConfig.getTopicTagsMap().put(topic, existTagSet);
            String subExpression = MqUtil.tagsSet2MqSubExpression(existTagSet);
            consumer.subscribe(topic, subExpression);
            consumer.start();
            serviceName2Group.put(serviceName, group);
        }
    }

    /**
     * Unlike push, the listener is passed with each subscription, and start runs only for a newly
     * created consumer, after its first topic is subscribed; later topics join the running
     * consumer.
     */
    private void pull(String group, String serviceName, MqConfigHelper.MqConfigAttrs mqConfigAttrs, String topic, String tags) throws LOException {
        MqConfig mqConfig = group2Config.get(group);
        // Captured before mqConfig is reassigned, since the same flag later decides whether to
        // start the consumer.
        boolean newGroup = mqConfig == null;
        RocketMqSchedulePullConsumer consumer;
        if (newGroup) {
            consumer = new RocketMqSchedulePullConsumer(mqConfigAttrs);
            consumer.init();
            mqConfig = new MqConfig(consumer);
            group2Config.put(group, mqConfig);
        } else if (mqConfig.getTopicTagsMap().get(topic) != null) {
            throw new LOException("gear[" + group + "] topic[" + topic + "] double");
        } else {
            consumer = (RocketMqSchedulePullConsumer) mqConfig.getMqConsumer();
        }
        Set<String> existTagSet = MqUtil.tags2Set(tags);
        // The topic is recorded before subscribing, so a failing subscribe leaves the key in place
        // until export's stop() clears it.
        mqConfig.getTopicTagsMap().put(topic, existTagSet);
        consumer.subscribe(topic, MqUtil.tagsSet2MqSubExpression(existTagSet), new DefaultMqMsgConsumer(group, facadeMqService));
        if (newGroup) {
            consumer.start();
        }
        serviceName2Group.put(serviceName, group);
    }

    @Override
    public boolean isExported(String serviceName) {
        // A service counts as exported only when its group still has a config and a non-empty tag
        // set for its topic; the topic is recomputed from the name, not stored.
        String group = serviceName2Group.get(serviceName);
        if (StringUtils.isEmpty(group)) {
            return false;
        }
        MqConfig mqConfig = group2Config.get(group);
        // the group may already have been removed by unexporting another service
        if (mqConfig == null) {
            return false;
        }
        String topic = MqUtil.serviceName2Topic(serviceName);
        Set<String> existTagSet = mqConfig.getTopicTagsMap().get(topic);
        if (existTagSet == null || existTagSet.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean unexport(String serviceName) {
        lock.lock();
        try {
            // Returns false for an unknown name, for a group whose config is gone (dropping the
            // stale mapping), and when removing or unsubscribing the topic throws; in that last
            // case the finally block still runs the cleanup below before false is returned.
            String group = serviceName2Group.get(serviceName);
            if (StringUtils.isEmpty(group)) {
                return false;
            }
            MqConfig mqConfig = group2Config.get(group);
            if (mqConfig == null) {
                serviceName2Group.remove(serviceName);
                return false;
            }
            try {
                String topic = MqUtil.serviceName2Topic(serviceName);
                mqConfig.getTopicTagsMap().remove(topic);
                mqConfig.getMqConsumer().unsubscribe(topic);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            } finally {
                try {
                    // Once the group has no topics, its consumer is stopped and the group's gear
                    // config dropped, so a later export builds a fresh consumer. Example: topics
                    // {T}, unexport T leaves {}, consumer stops.
                    if (mqConfig.getTopicTagsMap().isEmpty()) {
                        mqConfig.getMqConsumer().stop();
                        group2Config.remove(group);
                        // gear unexport, so remove mqConfig
                        MqConfigHelper.removeGearMqConfig(group);
                    } else if (mqConfig.getTopicTagsMap().size() == 1
                            && mqConfig.getTopicTagsMap().containsKey(MixAll.getRetryTopic(group))) {
                        // A group whose only remaining topic is the retry topic MixAll derives
                        // from the group name is treated as empty too: with {T, retry},
                        // unexporting T leaves {retry}, which is unsubscribed before the consumer
                        // stops.
                        mqConfig.getMqConsumer().unsubscribe(MixAll.getRetryTopic(group));
                        mqConfig.getMqConsumer().stop();
                        group2Config.remove(group);
                        // gear unexport, so remove mqConfig
                        MqConfigHelper.removeGearMqConfig(group);
                    }
                } catch (LifecycleException e) {
                    logger.error(e.getMessage(), e);
                }
                // The service mapping is removed whichever branch ran, even when unsubscribing
                // failed; a LifecycleException from stop is only logged.
                serviceName2Group.remove(serviceName);
            }
            return true;
        } finally {
            lock.unlock();
        }
    }
}
