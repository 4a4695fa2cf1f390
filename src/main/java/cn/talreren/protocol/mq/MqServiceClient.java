/*
 * Sends service requests as RocketMQ messages. The callee name is turned into a topic and tag, and
 * the broker's send status becomes a ServiceResponse. There are three entry points: synchronous,
 * asynchronous through a Future, and one-way. Each captures the caller's NDC, validates the
 * configuration and ends in _sendRequest; the async and one-way paths get there by submitting an
 * MqAsyncTask to the injected executor. _sendRequest wraps the send in throttling, callout
 * accounting and timing, and mqInvoke chooses the class loader context before doMqInvoke builds
 * and sends the message. The producer is created in initInternal, started in startInternal and
 * shut down in stopInternal, so sending depends on initInternal and startInternal having run.
 */
package cn.talreren.protocol.mq;

import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxRuntimeResourceController;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.leak.prevention.LeakSafeCaller;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gear.Gear;
import cn.talreren.gear.GearClassLoader;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientUtil;
import cn.talreren.service.CallType;
import cn.talreren.service.LOSClient;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceConstant;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import com.alibaba.rocketmq.client.Validators;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * Holds one producer that is shared by every send from this instance, including sends running on
 * executor threads.
 */
public class MqServiceClient extends LifecycleBase implements ServiceClient {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Gets one timing line per _sendRequest call and one per broker send in doMqInvoke.
	 */
	private final Logger performanceLogger = LoggerFactory
			.getLogger(LOLoggerNames.PERFORMANCE);
	private final Logger lifecycleLogger = LoggerFactory
			.getLogger(LOLoggerNames.LIFECYCLE);

	/**
	 * Null until initInternal builds it and unusable until startInternal starts it, which is why
	 * stopInternal checks for null.
	 */
	private DefaultMQProducer defaultMQProducer;
	private String boxName;

	// for async
	private BoxExecutorService asyncExcutor = null;
	/**
	 * While this is false, all three entry points skip their CALL_TYPE checks. When it is true,
	 * each entry point rejects a call whose configured CALL_TYPE does not match it.
	 */
	private boolean checkCallType = false;
	
	
	public boolean isCheckCallType() {
		return checkCallType;
	}

	public MqServiceClient(String boxName) {
		this.boxName = boxName;
	}

	/**
	 * asyncSendRequest and onewaySendRequest fail when this executor is null; sendRequest never
	 * uses it.
	 */
	public void setAsyncExcutor(BoxExecutorService asyncExcutor) {
		this.asyncExcutor = asyncExcutor;
	}

	@Override
	public String getName() {
		// For example, box name "box1" gives "box1_MqServiceClient".
		return boxName + "_" + this.getClass().getSimpleName();
	}

	@Override
	protected Logger getLifecycleLogger() {
		return lifecycleLogger;
	}

	@Override
	public ServiceResponse sendRequest(String gearName,
			Properties serviceConfig, ServiceRequest request) {
		// The NDC snapshot is taken on the calling thread; its first element later becomes the
		// request id in the performance log.
		List<String> ndc = NDC.asList();
		return sendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	private ServiceResponse sendRequestWithNDC(String gearName,
			Properties serviceConfig, ServiceRequest request, List<String> ndc) {

		// A non-null result is a ready-made failure response and is returned unchanged.
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil
				.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			return serviceResponseForCheck;
		}

		// 检查callType
		if (this.isCheckCallType()) {
			// The synchronous path accepts any CALL_TYPE other than async or oneway, including a
			// missing one.
			if (isAsync(serviceConfig) || isOneway(serviceConfig)) {
				return ProtocolClientUtil
						.getFailServiceResponseByMsg("CallType is not 'sync', can not call 'sendRequest'.");
			}
		}

		String serviceName = request.getServiceName();
		String callerName = serviceConfig
				.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig
				.getProperty(LOSClient.CALLEE_NAME);

		if (StringUtils.isEmpty(calleeName)) {
			return ProtocolClientUtil
					.getFailServiceResponseByMsg("calleeName is empty.");
		}

		// The configured callee must name the requested service. For example, callee "orderSvc"
		// with request service "userSvc" is rejected here.
		if (!calleeName.equals(serviceName)) {
			return ProtocolClientUtil
					.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
		}
		// Rejects names with characters outside MQ_LOSCLIENT_PATTERN before they are turned into a
		// topic.
		if (!MqUtil.regularExpressionMatcher(serviceName,
				MqUtil.MQ_LOSCLIENT_PATTERN)) {
			return ProtocolClientUtil.getFailServiceResponseByMsg(String
					.format("serviceName[%s] contains illegal characters, allowing only %s",
							serviceName, MqUtil.MQ_LOSCLIENT_PATTERN));
		}
		// The topic derived from the callee must pass Validators.checkTopic, and the tag must be
		// non-empty. Any exception from deriving or validating them is logged and reported as the
		// generic "topic format error."
		try {
			String topic = MqUtil.calleeName2Topic(calleeName);
			Validators.checkTopic(topic);
			String tag = MqUtil.calleeName2Tag(calleeName);
			if (StringUtils.isEmpty(tag)) {
				throw new LOSException("LOSClient[" + calleeName + "]'s tag is null");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return ProtocolClientUtil
					.getFailServiceResponseByMsg("topic format error.");
		}

		return _sendRequest(gearName, callerName, calleeName, serviceConfig,
				request, ndc);

	}

	@Override
	public Future<ServiceResponse> asyncSendRequest(String gearName,
			Properties serviceConfig, ServiceRequest request) {
		List<String> ndc = NDC.asList();
		return asyncSendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	private Future<ServiceResponse> asyncSendRequestWithNDC(String gearName,
			Properties serviceConfig, ServiceRequest request, List<String> ndc) {

		// Validation failures are wrapped with getFailFutureServiceResponse, so the caller gets a
		// Future carrying the failure instead of an exception.
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil
				.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			return ProtocolClientUtil
					.getFailFutureServiceResponse(serviceResponseForCheck);
		}

		// 检查asyncExcutor
		if (asyncExcutor == null) {
			ServiceResponse serviceResponse = ProtocolClientUtil
					.getFailServiceResponseByMsg("ExecutorService asyncExcutor is null.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}
		// 检查callType
		if (this.isCheckCallType()) {
			if (!isAsync(serviceConfig)) {
				ServiceResponse serviceResponse = ProtocolClientUtil
						.getFailServiceResponseByMsg("CallType is not 'async', can not call 'asyncSendRequest'.");
				return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
			}
		}

		String serviceName = request.getServiceName();
		String callerName = serviceConfig
				.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig
				.getProperty(LOSClient.CALLEE_NAME);

		// The empty-callee and mismatch cases share one message. The pattern and topic checks done
		// by sendRequest are not run on this path.
		if (StringUtils.isEmpty(calleeName) || !calleeName.equals(serviceName)) {
			ServiceResponse serviceResponse = ProtocolClientUtil
					.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}

		MqAsyncTask task = new MqAsyncTask(gearName, serviceConfig, request,
				callerName, calleeName, ndc);
		// The Future comes from the executor and completes with whatever _sendRequest returns on
		// the worker thread.
		return asyncExcutor.submit(task);

	}

	@Override
	public void onewaySendRequest(String gearName, Properties serviceConfig,
			ServiceRequest request) throws LOException {
		List<String> ndc = NDC.asList();
		onewaySendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	private void onewaySendRequestWithNDC(String gearName,
			Properties serviceConfig, ServiceRequest request, List<String> ndc)
			throws LOException {

		// A one-way call has no response to return, so every validation failure is thrown as an
		// LOException instead.
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil
				.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			throw new LOException(serviceResponseForCheck.getResponseMsg());
		}

		// 检查callType
		if (this.isCheckCallType()) {
			if (!isOneway(serviceConfig)) {
				throw new LOException("CallType is not 'oneway', can not call 'onewaySendRequest'.");
			}
		}
		// 检查asyncExcutor
		if (asyncExcutor == null) {
			throw new LOException("ExecutorService asyncExcutor is null.");
		}

		String serviceName = request.getServiceName();
		String callerName = serviceConfig
				.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig
				.getProperty(LOSClient.CALLEE_NAME);

		// A null calleeName is not screened out before this equals call.
		if (!calleeName.equals(serviceName)) {
			throw new LOException("calleeName is not equals serviceName.");
		}

		MqAsyncTask task = new MqAsyncTask(gearName, serviceConfig, request,
				callerName, calleeName, ndc);
		// The returned Future is dropped, so the send's response, success or failure, never
		// reaches the caller.
		asyncExcutor.submit(task);

	}

	/**
	 * Carries everything _sendRequest needs, because it runs on an executor thread after the
	 * submitting call has already returned.
	 */
	private class MqAsyncTask implements Callable<ServiceResponse> {

		private Properties serviceConfig;
		private ServiceRequest request;

		private String gearName;
		private String callerName;
		private String calleeName;
		private List<String> ndc;

		public MqAsyncTask(String gearName, Properties serviceConfig,
				ServiceRequest request, String callerName, String calleeName,
				List<String> ndc) {
			this.gearName = gearName;
			this.serviceConfig = serviceConfig;
			this.request = request;
			this.callerName = callerName;
			this.calleeName = calleeName;
			this.ndc = ndc;
		}

		@Override
		public ServiceResponse call() throws Exception {
			// copy NDC for box logger
			NDC.copy(this.ndc);
			// The captured NDC is passed on as well, so the performance log in _sendRequest can
			// read the request id from it.
			return _sendRequest(gearName, callerName, calleeName,
					serviceConfig, request, ndc);
		}
	}

	private ServiceResponse _sendRequest(final String gearName,
			final String callerName, final String calleeName, final Properties serviceConfig,
			final ServiceRequest request, List<String> ndc) {
		// The clock starts before the message source lookup and the throttling, so the logged cost
		// also covers calls rejected by a throttle.
		long startTime = System.nanoTime();
		try {

			// May be null when no gear is registered under gearName; it is used only to localize
			// response messages.
			MessageSource messageSource = this.getMessageSource(gearName);
			final Locale locale = request.getLocale();

			try {

				/**
				 * 控制调用门槛
				 */
				BoxRuntimeResourceController.incrementAndGetCalloutCount();
				// The throttles are checked in order: gear, caller, callee. The first rejection
				// returns LOSCLIENT_EXCEED_THRESHOLD with a label and the rejected name as message
				// arguments. The callout count was already incremented, and the outer finally
				// decrements it on every path, including rejections.
				if (!BoxRuntimeResourceController
						.throttlingGearCallout(gearName)) {
					return ServiceResponse
							.getServiceResponse(
									ResponseCode.LOSCLIENT_EXCEED_THRESHOLD
											.getValue(), messageSource, locale,
									"Gear", gearName);
				}
				if (!BoxRuntimeResourceController.throttlingCaller(callerName)) {
					return ServiceResponse
							.getServiceResponse(
									ResponseCode.LOSCLIENT_EXCEED_THRESHOLD
											.getValue(), messageSource, locale,
									"Caller",
									callerName);
				}
				if (!BoxRuntimeResourceController.throttlingCallee(calleeName)) {
					return ServiceResponse
							.getServiceResponse(
									ResponseCode.LOSCLIENT_EXCEED_THRESHOLD
											.getValue(), messageSource, locale,
									"Callee",
									calleeName);
				}
				// onAccessForCallout is reached only after all three throttles pass. The finally
				// pairs it with afterAccessForCallout, so a rejected call triggers neither.
				try {
					BoxRuntimeResourceController.onAccessForCallout(gearName,
							callerName, calleeName);

					ServiceResponse serviceResponse = null;
					try {
						/**
						 * 处理消息
						 */
						serviceResponse = mqInvoke(gearName, calleeName,
								serviceConfig, request);
					} catch (Exception e) {
						// An exception from mqInvoke becomes a FAIL response that keeps the
						// exception as failCause. The message is localized only when a message
						// source exists; otherwise responseMsg stays unset.
						logger.error(ResponseCode.FAIL.name(), e);

						serviceResponse = new ServiceResponse();
						serviceResponse.setResponseCode(ResponseCode.FAIL
								.getValue());

						if (messageSource != null) {
							String message = messageSource.getMessage(
									ResponseCode.FAIL.getValue(),
									new Object[] {}, locale);
							serviceResponse.setResponseMsg(message);
						}

						serviceResponse.setFailCause(e);
					}

					return serviceResponse;

				} finally {
					BoxRuntimeResourceController.afterAccessForCallout(
							gearName, callerName, calleeName);
				}

			} finally {
				// Runs after afterAccessForCallout, so the count goes down only once the
				// per-access bookkeeping is finished.
				BoxRuntimeResourceController.decrementAndGetCalloutCount();
			}
		} finally {
			// The request id is the first NDC element, or empty when no NDC was captured.
			String rId = "";
			if (ndc != null && ndc.size() > 0) {
				rId = ndc.get(0);
			}
			long endTime = System.nanoTime();

			// Integer division, so any duration shorter than one unit of the divisor is logged as
			// 0.
			long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;// 计时单位为ns,10-9

			String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN,
					ServiceConstant.CALLTYPE_OUT_SERVICE, calleeName, cost,
					rId);
			performanceLogger.info(msg);
		}
	}

	/**
	 * Returns null when no gear is registered under the name, or when the gear has no message
	 * source.
	 */
	private MessageSource getMessageSource(String gearName) {
		MessageSource messageSource = null;

		Gear gear = GearRegistry.getGearByName(gearName);
		if (gear != null) {
			messageSource = gear.getGearMessageSource();
		}
		return messageSource;
	}

	private ServiceResponse mqInvoke(final String gearName,
			final String calleeName, final Properties serviceConfig,
			final ServiceRequest request) {
		ServiceResponse serviceResponse = null;
		ClassLoader contextClassLoader = Thread.currentThread()
				.getContextClassLoader();
		// Under a gear class loader, the send goes through LeakSafeCaller with both the box and
		// gear loaders. Otherwise mqInvokeByOverride sets the box loader as the context loader for
		// the duration of the send.
		if (contextClassLoader instanceof GearClassLoader) {
			ClassLoader boxClassLoader = MqServiceClient.class.getClassLoader();
			ClassLoader gearClassLoader = contextClassLoader;
			Callable<ServiceResponse> callable = new Callable<ServiceResponse>() {
				public ServiceResponse call() throws Exception {
					return doMqInvoke(gearName, calleeName,
							serviceConfig, request.getParameters());
				}
			};
			serviceResponse = LeakSafeCaller.call(boxClassLoader,
					gearClassLoader, callable);
		} else {
			serviceResponse = mqInvokeByOverride(gearName, calleeName,
					serviceConfig, request);
		}

		return serviceResponse;
	}
	private ServiceResponse mqInvokeByOverride(final String gearName,
			final String calleeName, final Properties serviceConfig,
			final ServiceRequest request) {
		
		Map<?, ?> params = request.getParameters();
		
		ServiceResponse serviceResponse = null;
		ClassLoader boxClassLoader = this.getClass().getClassLoader();
		// This initial value is replaced by the value returned from
		// overrideThreadContextClassLoader. That returned loader is what the finally reinstates,
		// and a null return skips the reinstatement.
		ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
		// 覆盖ContextClassLoader
		try {
			oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(boxClassLoader);
			serviceResponse = doMqInvoke(gearName, calleeName, serviceConfig, params);
		} finally {
			if (oldContextClassLoader != null) {
				// Restore the original ContextClassLoader for the thread if necessary.
				CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
		
		return serviceResponse;
	}
	
	

	/**
	 * Builds the message: the topic and tag come from the callee name, the key is optional, and
	 * the body is the parameters serialized to JSON in the configured charset.
	 */
	private ServiceResponse doMqInvoke(final String gearName,
			final String calleeName, Properties serviceConfig,Map<?, ?> parameters) {
		ServiceResponse serviceResponse = new ServiceResponse();

		String topic = MqUtil.calleeName2Topic(calleeName);
		String tag = MqUtil.calleeName2Tag(calleeName);
		Message msg = new Message();
		msg.setTopic(topic);
		msg.setTags(tag);

		// add key
		String producerMsgKeyField = MqConfigHelper.getBoxMqConfigAttrs()
				.getProducerMsgKeyField();
		// For example, key field "orderId" with parameters {orderId=42} gives key "42". A missing
		// or null value, or an empty string, leaves the message without keys.
		String producerMsgKey = parameters.get(producerMsgKeyField) == null ? null
				: String.valueOf(parameters.get(producerMsgKeyField));
		if (producerMsgKey != null && producerMsgKey.length() > 0) {
			msg.setKeys(producerMsgKey);
		}

		// Serialization happens outside the try below, so an exception here propagates to
		// _sendRequest, which turns it into a FAIL response.
		msg.setBody(MqJsonSerialization.serialize(parameters,
				MqConfigHelper.getBoxMqConfigAttrs().getCharset()));

		try {
			SendResult mqSendResult = null;
			long startTime = System.nanoTime();
			try {
				// The timeout is passed on each send. The timing is logged in the finally, so
				// failed sends are measured too, tagged with Protocol.MQ.
				mqSendResult = defaultMQProducer.send(msg, MqConfigHelper
						.getBoxMqConfigAttrs().getSendMsgTimeout());
			} finally {
				long endTime = System.nanoTime();

				long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;// 计时单位为ns,10-9

				String log = String.format(
						ServiceConstant.PERFORMANCE_LOG_PATTERN_PROTOCOL,
						ServiceConstant.CALLTYPE_OUT_PROTOCOL, calleeName,
						cost, Protocol.MQ.name());
				performanceLogger.info(log);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("msgkeys:{} SendResult:{}", msg.getKeys(),
						mqSendResult.toString());
			}
			// SEND_OK maps to SUCCESS. The three degraded statuses each map to their own code and
			// are logged as warnings, and any other status maps to FAIL. In every case responseMsg
			// is the name of the chosen code.
			switch (mqSendResult.getSendStatus()) {
			case SEND_OK:
				serviceResponse = new ServiceResponse();
				serviceResponse.setResponseCode(ResponseCode.SUCCESS.getValue());
				serviceResponse.setResponseMsg(ResponseCode.SUCCESS.name());
				break;
			case FLUSH_DISK_TIMEOUT:
				if (logger.isWarnEnabled()) {
					logger.warn(
							"msgkeys:{} flush disk timeout, SendResult:{}",
							msg.getKeys(), mqSendResult.toString());
				}
				serviceResponse = new ServiceResponse();
				serviceResponse
						.setResponseCode(ResponseCode.MQ_PRODUCER_FLUSH_DISK_TIMEOUT
								.getValue());
				serviceResponse
						.setResponseMsg(ResponseCode.MQ_PRODUCER_FLUSH_DISK_TIMEOUT
								.name());
				break;
			case FLUSH_SLAVE_TIMEOUT:

				if (logger.isWarnEnabled()) {
					logger.warn(
							"msgkeys:{} flush slave timeout, SendResult:{}",
							msg.getKeys(), mqSendResult.toString());
				}
				serviceResponse = new ServiceResponse();
				serviceResponse
						.setResponseCode(ResponseCode.MQ_PRODUCER_FLUSH_SLAVE_TIMEOUT
								.getValue());
				serviceResponse
						.setResponseMsg(ResponseCode.MQ_PRODUCER_FLUSH_SLAVE_TIMEOUT
								.name());
				break;
			case SLAVE_NOT_AVAILABLE:
				if (logger.isWarnEnabled()) {
					logger.warn(
							"msgkeys:{} slave not available, SendResult:{}",
							msg.getKeys(), mqSendResult.toString());
				}
				serviceResponse = new ServiceResponse();
				serviceResponse
						.setResponseCode(ResponseCode.MQ_PRODUCER_SLAVE_NOT_AVAILABLE
								.getValue());
				serviceResponse
						.setResponseMsg(ResponseCode.MQ_PRODUCER_SLAVE_NOT_AVAILABLE
								.name());
				break;
			default:
				serviceResponse = new ServiceResponse();
				serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
				serviceResponse.setResponseMsg(ResponseCode.FAIL.name());
				break;
			}
			return serviceResponse;
		} catch (Exception e) {
			// Exceptions from the send or from status handling become a FAIL response that carries
			// the exception's message and is logged at error level.
			return getFailServiceResponse(e.getMessage(), e);
		}
	}

	/**
	 * Uses the raw message as responseMsg without localizing it, and logs it together with the
	 * cause.
	 */
	private ServiceResponse getFailServiceResponse(String msg,
			Exception exception) {
		ServiceResponse serviceResponse = new ServiceResponse();
		serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
		serviceResponse.setResponseMsg(msg);
		serviceResponse.setFailCause(exception);
		logger.error(msg, exception);
		return serviceResponse;
	}

	/**
	 * 如果callType是CallType.async,则:<br>
	 * 返回true
	 * @param serviceConfig
	 * @return
	 */
	private boolean isAsync(Properties serviceConfig) {
		// Reads the raw object through Properties.get, so a value that is not a CallType fails the
		// cast. A missing entry gives null, which returns false.
		CallType callType = (CallType) serviceConfig
				.get(LOSClient.CALL_TYPE);
		if (callType == CallType.async) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 如果callType是CallType.oneway,则:<br>
	 * 返回true
	 * @param serviceConfig
	 * @return
	 */
	private boolean isOneway(Properties serviceConfig) {
		// Same lookup as isAsync, compared against oneway instead.
		CallType callType = (CallType) serviceConfig
				.get(LOSClient.CALL_TYPE);
		if (callType == CallType.oneway) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.MQ;
	}

	@Override
	protected void initInternal() throws LOException {
		// The box configuration must be loaded before any attribute is read. Every producer
		// setting below comes from those attributes.
		MqConfigHelper.configure(boxName);
		defaultMQProducer = new DefaultMQProducer(MqConfigHelper
				.getBoxMqConfigAttrs().getProducerGroup());
		defaultMQProducer.setHeartbeatBrokerInterval(MqConfigHelper
				.getBoxMqConfigAttrs().getHeartbeatBrokerInterval());
		defaultMQProducer.setSendMsgTimeout(MqConfigHelper
				.getBoxMqConfigAttrs().getSendMsgTimeout());
		defaultMQProducer.setRetryTimesWhenSendFailed(MqConfigHelper
				.getBoxMqConfigAttrs().getRetryTimesWhenSendFailed());
		defaultMQProducer.setRetryAnotherBrokerWhenNotStoreOK(MqConfigHelper
				.getBoxMqConfigAttrs().isRetryAnotherBrokerWhenNotStoreOK());
		defaultMQProducer.setPollNameServerInteval(MqConfigHelper
				.getBoxMqConfigAttrs().getPollNameServerInteval());
		defaultMQProducer.setClientCallbackExecutorThreads(MqConfigHelper
				.getBoxMqConfigAttrs().getClientCallbackExecutorThreads());
		defaultMQProducer.setPersistConsumerOffsetInterval(MqConfigHelper
				.getBoxMqConfigAttrs().getPersistConsumerOffsetInterval());
		defaultMQProducer.setMaxMessageSize(MqConfigHelper
				.getBoxMqConfigAttrs().getMaxMessageSize());
		defaultMQProducer.setCompressMsgBodyOverHowmuch(MqConfigHelper
				.getBoxMqConfigAttrs().getCompressMsgBodyOverHowmuch());
	}

	@Override
	protected void startInternal() throws LOException {
		// start producer
		try {
			// Any failure while starting the producer is rethrown as an LOException that keeps the
			// original message and cause.
			defaultMQProducer.start();
		} catch (Exception e) {
			throw new LOException("MqProducer start fail:" + e.getMessage(), e);
		}

	}

	@Override
	protected void stopInternal() throws LOException {

		// The null check covers stopping an instance whose initInternal never created the
		// producer.
		if (defaultMQProducer != null) {
			defaultMQProducer.shutdown();
		}
	}

	/**
	 * Nothing to release here; the producer is shut down in stopInternal.
	 */
	@Override
	protected void destroyInternal() throws LOException {

	}
}
