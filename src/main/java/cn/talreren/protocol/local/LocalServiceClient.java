/*
 * Serves calls to services in the same process by finding the target gear from the service name
 * and calling its handleRequest directly. The sync, async and oneway entry points each capture the
 * caller's NDC list, check the config and call type, then reach the shared _sendRequest, either on
 * the calling thread or as a LocalAsyncTask on the injected executor. _sendRequest counts the
 * callout, runs three throttling checks in turn and times the whole call into the performance log.
 * The lifecycle hooks do nothing, and setAsyncExcutor must be called before any async or oneway
 * call succeeds.
 */
package cn.talreren.protocol.local;

import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxRuntimeResourceController;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.LOException;
import cn.talreren.gear.Gear;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientUtil;
import cn.talreren.service.CallType;
import cn.talreren.service.LOSClient;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceConstant;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * 本地服务调用客户端
 * 
 *
 */
public class LocalServiceClient extends LifecycleBase implements ServiceClient {
	/**
	 * Carries a request and the NDC list captured on the submitting thread, so that context is
	 * installed on the executor thread before the call.
	 */
	private class LocalAsyncTask implements Callable<ServiceResponse> {

		private ServiceRequest request;
		private String gearName;
		private String callerName;
		private String calleeName;
		private List<String> ndc;

		public LocalAsyncTask(ServiceRequest request, String gearName, String callerName, String calleeName,
				List<String> ndc) {
			this.request = request;
			this.gearName = gearName;
			this.callerName = callerName;
			this.calleeName = calleeName;
			this.ndc = ndc;
		}

		@Override
		public ServiceResponse call() throws Exception {
			// The same list is passed on so the performance log can take its first entry as the
			// request id.
			NDC.copy(ndc);
			return _sendRequest(request, gearName, callerName, calleeName, ndc);
		}

	}

	private final Logger performanceLogger = LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);
	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);
	private BoxExecutorService asyncExcutor = null;
	/**
	 * When true, each entry point rejects a config whose CALL_TYPE does not fit it: sync rejects
	 * async or oneway, async needs async, oneway needs oneway.
	 */
	private boolean checkCallType = false; // 本地调用是否进行CallType校验。

	public boolean isCheckCallType() {
		return checkCallType;
	}

	public void setAsyncExcutor(BoxExecutorService asyncExcutor) {
		this.asyncExcutor = asyncExcutor;
	}

	// ##########################################
	// 实现父类抽象方法
	// ##########################################
	@Override
	protected Logger getLifecycleLogger() {
		return lifecycleLogger;
	}

	@Override
	protected void initInternal() throws LOException {
	}

	@Override
	protected void startInternal() throws LOException {
	}

	@Override
	protected void stopInternal() throws LOException {
	}

	@Override
	protected void destroyInternal() throws LOException {
	}

	// ##########################################
	// 实现同步调用
	// ##########################################
	@Override
	public ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
		List<String> ndc = NDC.asList();
		return sendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	private ServiceResponse sendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request,
			List<String> ndc) {
		// 参数检测
		ServiceResponse serviceResponse = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		// A non-null result from the config check is already a failure response and is returned as
		// is.
		if (serviceResponse != null) {
			return serviceResponse;
		}

		// 检测CallType
		if (isCheckCallType() && (isAsync(serviceConfig) || isOneway(serviceConfig))) {
			// Only async and oneway are rejected, so a config with no CALL_TYPE passes as sync.
			return ProtocolClientUtil.getFailServiceResponseByMsg("CallType is not 'sync', can not call 'sendRequest'.");
		}

		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		return _sendRequest(request, gearName, callerName, calleeName, ndc);
	}

	// ##########################################
	// 实现异步调用
	// ##########################################
	@Override
	public Future<ServiceResponse> asyncSendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
		List<String> ndc = NDC.asList();
		return asyncSendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	private Future<ServiceResponse> asyncSendRequestWithNDC(String gearName, Properties serviceConfig,
			ServiceRequest request, List<String> ndc) {
		// 参数检测
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponseForCheck);
		}
		// Checked before submit so a missing executor yields a failed Future rather than a
		// NullPointerException.
		if (asyncExcutor == null) {
			ServiceResponse serviceResponse = ProtocolClientUtil
					.getFailServiceResponseByMsg("ExecutorService asyncExcutor is null.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}

		// 检测CallType
		if (isCheckCallType() && !isAsync(serviceConfig)) {
			ServiceResponse serviceResponse = ProtocolClientUtil
					.getFailServiceResponseByMsg("CallType is not 'async', can not call 'asyncSendRequest'.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}

		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		LocalAsyncTask task = new LocalAsyncTask(request, gearName, callerName, calleeName, ndc);
		// The Future completes with whatever _sendRequest returns on the executor thread,
		// throttling refusals included.
		return asyncExcutor.submit(task);
	}

	// ##########################################
	// 实现单向调用
	// ##########################################
	@Override
	public void onewaySendRequest(String gearName, Properties serviceConfig, ServiceRequest request)
			throws LOException {
		List<String> ndc = NDC.asList();
		onewaySendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}

	/**
	 * With no response to return, check failures are thrown as LOException; the Future from submit
	 * is dropped, so the caller never sees the task's result.
	 */
	public void onewaySendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request,
			List<String> ndc) throws LOException {
		// 参数检测
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			throw new LOException(serviceResponseForCheck.getResponseMsg());
		}
		if (asyncExcutor == null) {
			throw new LOException("ExecutorService asyncExcutor is null.");
		}

		// 检测CallType
		if (isCheckCallType() && !isOneway(serviceConfig)) {
			throw new LOException("CallType is not 'oneway', can not call 'onewaySendRequest'.");
		}

		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		LocalAsyncTask task = new LocalAsyncTask(request, gearName, callerName, calleeName, ndc);
		asyncExcutor.submit(task);
	}

	// ##########################################
	// 本地服务调用实现
	// ##########################################
	private ServiceResponse _sendRequest(ServiceRequest request, String gearName, String callerName, String calleeName,
			List<String> ndc) {
		// Timed from entry so the performance log covers throttling refusals and gear calls alike.
		final long startTime = System.nanoTime();
		try {
			MessageSource messageSource = getMessageSource(gearName);
			Locale locale = request.getLocale();
			try {
				// Incremented before the checks and decremented in the matching finally, so the
				// count returns to its prior value on every path, exceptions included.
				BoxRuntimeResourceController.incrementAndGetCalloutCount();
				// Checks run gear, then caller, then callee; the first refusal returns
				// LOSCLIENT_EXCEED_THRESHOLD with that level and its name, for example "Caller"
				// with callerName, and the later checks are skipped.
				if (BoxRuntimeResourceController.throttlingGearCallout(gearName)) {
					if (BoxRuntimeResourceController.throttlingCaller(callerName)) {
						if (BoxRuntimeResourceController.throttlingCallee(calleeName)) {
							try {
								// Paired with afterAccessForCallout in the finally, so the access
								// is closed even if the lookup or handleRequest throws.
								BoxRuntimeResourceController.onAccessForCallout(gearName, callerName, calleeName);
								// The target comes from the service name; gearName only feeds
								// throttling and the message source.
								String targetGearName = LOSMetadataCenter.getGearName(request.getServiceName());
								Gear targetGear = GearRegistry.getGearByName(targetGearName);
								return targetGear.handleRequest(request);
							} finally {
								BoxRuntimeResourceController.afterAccessForCallout(gearName, callerName, calleeName);
							}
						} else {
							return ServiceResponse.getServiceResponse(
									ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Callee",
									calleeName);
						}
					} else {
						return ServiceResponse.getServiceResponse(
								ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Caller",
								callerName);
					}
				} else {
					return ServiceResponse.getServiceResponse(
							ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Gear",
							gearName);
				}
			} finally {
				BoxRuntimeResourceController.decrementAndGetCalloutCount();
			}
		} finally {
			String rId = "";
			// The first NDC entry serves as the request id; a null or empty list logs an empty id.
			if (ndc != null && ndc.size() > 0) {
				rId = ndc.get(0);
			}
			final long endTime = System.nanoTime();
			// The nanosecond difference is divided by PERFORMANCE_TIME_DIVIDEND to get the logged
			// unit.
			long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
			String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN,
					ServiceConstant.CALLTYPE_OUT_SERVICE, request.getServiceName(), cost, rId);
			performanceLogger.info(msg);
		}
	}

	/**
	 * Returns null when no gear is registered under gearName, and the threshold responses are then
	 * built with a null MessageSource.
	 */
	private MessageSource getMessageSource(String gearName) {
		MessageSource messageSource = null;
		Gear gear = GearRegistry.getGearByName(gearName);
		if (gear != null) {
			messageSource = gear.getGearMessageSource();
		}
		return messageSource;
	}

	private boolean isAsync(Properties serviceConfig) {
		// Read with get rather than getProperty because the value is a CallType object, not a
		// string; any other non-null type fails the cast with ClassCastException.
		CallType callType = (CallType) serviceConfig.get(LOSClient.CALL_TYPE);
		if (callType == CallType.async) {
			return true;
		}
		return false;
	}

	private boolean isOneway(Properties serviceConfig) {
		CallType callType = (CallType) serviceConfig.get(LOSClient.CALL_TYPE);
		if (callType == CallType.oneway) {
			return true;
		}
		return false;
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public Protocol getProtocol() {
		return Protocol.LOCAL;
	}

}
