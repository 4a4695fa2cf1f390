/*
 * Turns a list of RocketMQ messages into service calls. Each message body is deserialized into a
 * parameter map, stamped with its message id, topic and tag, and grouped under the service name
 * derived from the gear name and topic. Each group is then sent through FacadeMqService, either
 * one map per call or, when the service's MQ batch-size property is above 1, in chunks wrapped
 * under a configured list field. An unexported service, a failed response or a thrown exception
 * turns the whole list into RECONSUME_LATER, and calls that already succeeded are not undone.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.ResponseCode;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceResponse;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 
 * MQ message consumer
 * 
 */
public class DefaultMqMsgConsumer implements MqMsgConsumer<MessageExt> {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	// Service facade used to invoke the target services
	private FacadeMqService facadeMqService;
	// Gear name
	private String gearName;

	public DefaultMqMsgConsumer(String gearName, FacadeMqService facadeMqService) {
		this.facadeMqService = facadeMqService;
		this.gearName = gearName;
	}

	/**
	 * Catching every exception here means a deserialization or invocation error becomes a retry
	 * status instead of escaping to the consuming thread.
	 */
	@Override
	public ConsumeConcurrentlyStatus consumeMsg(List<MessageExt> mqMsgList) {
		try {
			// Message processing
			return messageHandle(mqMsgList);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return ConsumeConcurrentlyStatus.RECONSUME_LATER;
		}
	}

	/**
	 * message handler
	 */
	private ConsumeConcurrentlyStatus messageHandle(List<MessageExt> mqMsgList) {
		if (logger.isDebugEnabled()) {
			logger.debug("mq handle msgList:{}", mqMsgList.toString());
		}

		// Converts a list of messages into service names + parameter lists
		// <service name: List<Parameter>> MAP
		Map<String, List<Map<Object, Object>>> topicMsgMap = new HashMap<String, List<Map<Object, Object>>>();
		int size = mqMsgList.size();
		for (int i = 0; i < size; i++) {
			MessageExt msgExt = mqMsgList.get(i);

			String topic = msgExt.getTopic();
			String tags = msgExt.getTags();
			if (StringUtils.isEmpty(tags)) {
				tags = MqConstant.ROCKET_MQ_TAG_ALL;
			}

			// Convert the message body of the MQ to the Map parameter
			Map<Object, Object> params = MqJsonSerialization.deserialize(Map.class, msgExt.getBody(),
					MqConfigHelper.getBoxMqConfigAttrs().getCharset());

			// The topic to convert to a service name
			String serviceName = MqUtil.topic2ServiceName(gearName, topic);
			// This check runs for every message before any service is called, so one unexported
			// service rejects the whole list and nothing is invoked.
			if (LOSMetadataCenter.getLOSMetadata(serviceName) == null) {
				logger.error("mq invoke service {} not export.", serviceName);
				return ConsumeConcurrentlyStatus.RECONSUME_LATER;
			}

			// Grouping by service name keeps arrival order within each service, but the HashMap
			// gives no order between services.
			List<Map<Object, Object>> paramsList = topicMsgMap.get(serviceName);
			if (paramsList == null) {
				paramsList = new ArrayList<Map<Object, Object>>();
				topicMsgMap.put(serviceName, paramsList);
			}
			// Set the message ID
			params.put("msgId", msgExt.getMsgId());
			// Set the message topic
			params.put("topic", msgExt.getTopic());
			// Set the message tags
			params.put("tag", msgExt.getTags());

			paramsList.add(params);
		}

		// Request the service
		for (Map.Entry<String, List<Map<Object, Object>>> entry : topicMsgMap.entrySet()) {
			String serviceName = entry.getKey();
			LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
			// The service's LOS.PROPERTIES entry is cast to a string map; a missing or empty
			// batch-size value defaults to 1, which means one call per message.
			Map<String, String>  losProperties = (Map<String, String>)losMetadata.getLosConfig().get(LOS.PROPERTIES);
			String mqConsumerSize = losProperties.get(LOS.MQ_BATCH_SIZE);
			mqConsumerSize = StringUtils.isEmpty(mqConsumerSize)?"1":mqConsumerSize;
			int losConsumerMessageBatchMaxSize = Integer.parseInt(mqConsumerSize);
			// A list no longer than the batch size goes in one call; a longer one is split in
			// order, e.g. batch size 3 and 7 messages give chunks of 3, 3 and 1.
			if (losConsumerMessageBatchMaxSize > 1) {
				if (entry.getValue().size() <= losConsumerMessageBatchMaxSize) {
					ConsumeConcurrentlyStatus status = sendBatchRequest(serviceName, entry.getValue());
					if (ConsumeConcurrentlyStatus.CONSUME_SUCCESS != status) {
						// Could not be processed successfully.
						return ConsumeConcurrentlyStatus.RECONSUME_LATER;
					}
				} else {
					int total = 0;
					while (total < entry.getValue().size()) {
						List<Map<Object, Object>> msgThis = new ArrayList<Map<Object, Object>>(
								losConsumerMessageBatchMaxSize);
						// total is shared across chunks, so each chunk resumes where the previous
						// one stopped, and the inner loop also stops at the end of the list.
						for (int i = 0; i < losConsumerMessageBatchMaxSize && total < entry.getValue().size(); i++, total++) {
							msgThis.add(entry.getValue().get(total));
						}
						ConsumeConcurrentlyStatus status = sendBatchRequest(serviceName, msgThis);
						if (ConsumeConcurrentlyStatus.CONSUME_SUCCESS != status) {
							// Could not be processed successfully.
							return ConsumeConcurrentlyStatus.RECONSUME_LATER;
						}
					}
				}
			} else {
				// With a batch size of 1 or less each map is sent alone, and the first non-success
				// response stops all remaining messages and services.
				for (Map<Object, Object> singleParams : entry.getValue()) {
					if (logger.isTraceEnabled()) {
						logger.trace("mq invoke service {} ,data:{}", serviceName,
								LOJsonUtil.objectToJsonString(singleParams));
					}
					// Processing message
					ServiceResponse response = facadeMqService.$invoke(serviceName, null, singleParams);
					if (!ResponseCode.SUCCESS.getValue().equals(response.getResponseCode())) {
						logger.error("mq invoke service {} ,dataKey {} fail, responseCode={},responseMsg={}.",
								serviceName, getProducerMsgKey(singleParams), response.getResponseCode(),
								response.getResponseMsg());
						return ConsumeConcurrentlyStatus.RECONSUME_LATER;
					}

					if (logger.isTraceEnabled()) {
						logger.trace("mq invoke service {} ,dataKey {} success.", serviceName,
								getProducerMsgKey(singleParams));
					}
				}
			}
		}

		return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
	}

	/**
	 * Reads the value under the configured producer key field as a string, or null when it is
	 * absent; used only in log lines.
	 */
	private String getProducerMsgKey(Map<Object, Object> params) {
		String producerMsgKeyField = MqConfigHelper.getBoxMqConfigAttrs().getProducerMsgKeyField();
		return params.get(producerMsgKeyField) == null ? null
				: String.valueOf(params.get(producerMsgKeyField));
	}

	/**
	 * Wraps the chunk under the configured params-list field name, so the service receives one map
	 * holding the list, then maps the response code to a consume status.
	 */
	private ConsumeConcurrentlyStatus sendBatchRequest(String serviceName, List<Map<Object, Object>> paramsList) {
		Map<String, List<Map<Object, Object>>> paramListMap = new HashMap<String, List<Map<Object, Object>>>();
		paramListMap.put(MqConfigHelper.getBoxMqConfigAttrs().getParamsListFieldName(), paramsList);
		if (logger.isTraceEnabled()) {
			logger.trace("mq invoke batch service {} ,data:{}", serviceName,
					LOJsonUtil.objectToJsonString(paramsList));
		}
		// Processing message

		ServiceResponse response = facadeMqService.$invoke(serviceName, null, paramListMap);
		if (ResponseCode.SUCCESS.getValue().equals(response.getResponseCode())) {
			if (logger.isTraceEnabled()) {
				logger.trace("mq invoke batch service success,{}.", serviceName);
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		} else {
			logger.error("mq invoke batch service fail,{},responseCode={},responseMsg={}.", serviceName,
					response.getResponseCode(), response.getResponseMsg());
			return ConsumeConcurrentlyStatus.RECONSUME_LATER;
		}
	}
}
