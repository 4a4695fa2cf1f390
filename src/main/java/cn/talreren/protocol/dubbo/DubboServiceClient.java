/*
 * Sends service requests from gears to remote services using Dubbo generic invocation, and returns
 * a ServiceResponse for each. The sync, async and oneway entry points each check the service
 * config, the call type and the callee name, and then reach handle. Sync runs handle on the
 * calling thread, while async and oneway wrap the same arguments in a DubboAsyncTask on
 * asyncExcutor. handle applies gear, caller and callee throttling, invokes through a cached
 * GenericService and logs the elapsed time with the request id. References are cached under one
 * lock, keyed by service and method config, and stopInternal destroys them.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxRuntimeResourceController;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.beanutils.MapToBean;
import cn.talreren.common.leak.prevention.LeakSafeCaller;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.BeanUtilsException;
import cn.talreren.exception.LOException;
import cn.talreren.exception.ServiceNotExistException;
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

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DubboServiceClient extends LifecycleBase implements ServiceClient {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Logger performanceLogger = LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);
	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    /**
     * Each remote call passes this single parameter type, so the provider method must accept
     * exactly one DubboGenericParams argument.
     */
    private static final String PARAMETER_TYPE_GENERIC = DubboGenericParams.class.getName();

    /**
     * Guards the reference caches and applicationConfigCache; getGenericService and stopInternal
     * hold it, and getApplicationConfig is only reached from inside getGenericService.
     */
    private final Lock lock = new ReentrantLock();
    private Map<String, ReferenceConfig<GenericService>> serviceName2ReferenceConfig = new HashMap<String, ReferenceConfig<GenericService>>();
    /**
     * Keyed by service name alone, or by service name plus "_" plus the method config map's string
     * form when that map is not empty.
     */
    private Map<String, ReferenceConfig<GenericService>> service2ReferenceConfig = new HashMap<String, ReferenceConfig<GenericService>>();
    private Map<String, ApplicationConfig> applicationConfigCache = new HashMap<String, ApplicationConfig>();

    private String boxName;
    private BoxExecutorService asyncExcutor = null;
    /**
     * When true, each send method rejects service configs whose CALL_TYPE does not fit that
     * method.
     */
    private boolean checkCallType = false; // CallType use 'sync' type to judge

    public boolean isCheckCallType() {
		return checkCallType;
	}

    public DubboServiceClient(String boxName) {
        this.boxName = boxName;
    }

    public void setAsyncExcutor(BoxExecutorService asyncExcutor) {
		this.asyncExcutor = asyncExcutor;
	}
    
    @Override
	public String getName() {
		// Uses the runtime class's simple name, for example "box1_DubboServiceClient" for box
		// "box1".
		return boxName + "_" + this.getClass().getSimpleName();
	}
    
    @Override
	protected Logger getLifecycleLogger() {
		return lifecycleLogger;
	}

    @Override
	protected void initInternal() throws LOException {
    	DubboConfigHelper.configure(boxName);
	}

    @Override
	protected void startInternal() throws LOException {
		
	}

	@Override
	protected void stopInternal() throws LOException {
    	// Holding the lock keeps getGenericService from adding or replacing references while they
    	// are destroyed.
    	lock.lock();
    	try{
    		destroyReferenceConfig(service2ReferenceConfig);
    		destroyReferenceConfig(serviceName2ReferenceConfig);
    	}finally{
    		lock.unlock();
    	}
	}

	@Override
	protected void destroyInternal() throws LOException {
		
	}
    
    @Override
    public ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
    	// The NDC is captured on the calling thread so handle can log the request id; the async
    	// paths carry the same list to the worker thread.
    	List<String> ndc = NDC.asList();
    	return sendRequestWithNDC(gearName, serviceConfig, request, ndc);
    }
    
	private ServiceResponse sendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) {
    	// A non-null result is the failure response for an invalid config, and it is returned
    	// unchanged.
    	ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			return serviceResponseForCheck;
		}

		Map<?, ?> parameters = request.getParameters();
		//raw dubbo service methodConfig
		Map<?, ?> serviceMethodParameters = getDubboServiceMethodParameters(serviceConfig);

		// With checking on, a config that is async or oneway is refused here, but a config with no
		// CALL_TYPE passes.
		if (isCheckCallType()&&(isAsync(serviceConfig) || isOneway(serviceConfig))) {
			return ProtocolClientUtil.getFailServiceResponseByMsg("CallType is not 'sync', can not call 'sendRequest'.");
		}

		String serviceName = request.getServiceName();
		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		// The callee must be set and must equal the request's service name; callee "orderService"
		// with request service "userService" fails here.
		if (StringUtils.isEmpty(calleeName)) {
			return ProtocolClientUtil.getFailServiceResponseByMsg("calleeName is empty.");
		} else {
			if (!calleeName.equals(serviceName)) {
				return ProtocolClientUtil.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
			}
		}
		return handle(gearName, callerName, calleeName, serviceMethodParameters, parameters, request.getLocale(), ndc);
	}

	@Override
	public Future<ServiceResponse> asyncSendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
		List<String> ndc = NDC.asList();
		return asyncSendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}
	
	private Future<ServiceResponse> asyncSendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) {
		ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponseForCheck);
		}
		Map<?, ?> parameters = request.getParameters();
		//raw dubbo service methodConfig
		Map<?, ?> serviceMethodParameters = getDubboServiceMethodParameters(serviceConfig);

		// Unlike the sync check, a missing CALL_TYPE fails here, because isAsync returns false for
		// null.
		if (isCheckCallType()&&(!isAsync(serviceConfig))) {
			ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("CallType is not 'async', can not call 'asyncSendRequest'.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}

		// On the async path every failure comes back as a failed Future, not as a thrown
		// exception.
		if (asyncExcutor == null) {
			ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("ExecutorService asyncExcutor is null.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}
		String serviceName = request.getServiceName();
		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		if (StringUtils.isEmpty(calleeName) || !calleeName.equals(serviceName)) {
			ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
			return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
		}
		
		// The task carries the NDC captured on the submitting thread, not the worker thread's own.
		DubboAsyncTask task = new DubboAsyncTask(gearName, callerName, calleeName, serviceMethodParameters, parameters, request.getLocale(), ndc);
		return asyncExcutor.submit(task);
	}

	@Override
	public void onewaySendRequest(String gearName, Properties serviceConfig, ServiceRequest request) throws LOException {
		List<String> ndc = NDC.asList();
		onewaySendRequestWithNDC(gearName, serviceConfig, request, ndc);
	}
	
	/**
	 * No response goes back on this path, so each check failure is thrown as an LOException.
	 */
	private void onewaySendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) throws LOException {
    	ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
		if (serviceResponseForCheck != null) {
			throw new LOException(serviceResponseForCheck.getResponseMsg());
		}
		Map<?, ?> parameters = request.getParameters();
		//raw dubbo service methodConfig
		Map<?, ?> serviceMethodParameters = getDubboServiceMethodParameters(serviceConfig);

		if (isCheckCallType()&&(!isOneway(serviceConfig))) {
			throw new LOException("CallType is not 'oneway', can not call 'onewaySendRequest'.");
		}
		
		if (asyncExcutor == null) {
			throw new LOException("ExecutorService asyncExcutor is null.");
		}
		String serviceName = request.getServiceName();
		String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
		String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
		if (!calleeName.equals(serviceName)) {
			throw new LOException("calleeName is not equals serviceName.");
		}
		
		DubboAsyncTask task = new DubboAsyncTask(gearName, callerName, calleeName, serviceMethodParameters, parameters, request.getLocale(), ndc);
		// The returned Future is discarded, so the caller never sees the task's result or failure.
		asyncExcutor.submit(task);
	}

	private boolean isAsync(Properties serviceConfig) {
		Object value = serviceConfig.get(LOSClient.CALL_TYPE);
		//when value is null, 'CallType' is not treated as 'async'
		return (value==null) ? false : CallType.async.name().equals(value.toString());
	}

	private boolean isOneway(Properties serviceConfig) {
		Object value = serviceConfig.get(LOSClient.CALL_TYPE);
		//when value is null, 'CallType' is not treated as 'oneway'
		return (value==null) ? false : CallType.oneway.name().equals(value.toString());
	}

	private boolean isDubboAsync(Map<?, ?> serviceMethodConfig) {
		Object value = serviceMethodConfig.get("async");
		return (value==null) ? false : Boolean.valueOf(value.toString());
	}
	
	private boolean isDubboOneway(Map<?, ?> serviceMethodConfig) {
		Object value = serviceMethodConfig.get("return");
		return (value==null) ? false : Boolean.valueOf(value.toString());
	}
	
	/**
	 * Maps LOS properties to Dubbo method settings: TIMEOUT becomes "timeout" and RETRIES becomes
	 * "retries", each only when its integer value is non-zero; all other keys are dropped. For
	 * example TIMEOUT=3000 and RETRIES=0 give {timeout=3000}. A value that is not an integer
	 * throws NumberFormatException.
	 */
	private Map<String, String> getDubboServiceMethodParameters(Properties serviceConfig) {
		Map<String, String> serviceMethodParameters = new HashMap<String, String>();
		Set<Object> propertyNames = serviceConfig.keySet();
		
		for (Object propertyName : propertyNames) {
			String value = serviceConfig.get(propertyName).toString();
			if(propertyName.equals(LOSClient.CALL_TYPE)){
				continue;
			}
			if(propertyName.equals(LOSClient.TIMEOUT)){
				if(Integer.valueOf(value)!=0){
					serviceMethodParameters.put("timeout", value);
				}
				continue;
			}
			if(propertyName.equals(LOSClient.RETRIES)){
				if(Integer.valueOf(value)!=0){
					serviceMethodParameters.put("retries", value);
				}
			}
		}
		return serviceMethodParameters;
	}
    
    /**
     * Checks gear, caller and callee throttles in that order, and the first that refuses returns
     * LOSCLIENT_EXCEED_THRESHOLD naming that level. When all three pass, the invocation is
     * bracketed by onAccessForCallout and afterAccessForCallout, and any exception becomes a FAIL
     * response carrying the cause. Its message is localized only when the gear has a
     * MessageSource.
     */
    private ServiceResponse handle(String gearName, String callerName, String calleeName, Map<?, ?> serviceMethodConfig, Map<?, ?> parameters, Locale locale, List<String> ndc) {
		long startTime = System.nanoTime();
		try{
			MessageSource messageSource = getMessageSource(gearName);
			try {
				// The decrement in the inner finally matches this increment on every return path,
				// including a throttle refusal.
				BoxRuntimeResourceController.incrementAndGetCalloutCount();
				if(BoxRuntimeResourceController.throttlingGearCallout(gearName)){
		    		if(BoxRuntimeResourceController.throttlingCaller(callerName)){
		    			if(BoxRuntimeResourceController.throttlingCallee(calleeName)){
		    				try {
		    					BoxRuntimeResourceController.onAccessForCallout(gearName, callerName, calleeName);
		    					ServiceResponse serviceResponse = null;
		    					try {
		    						serviceResponse = dubboInvoke(gearName, calleeName, serviceMethodConfig, parameters);
		    					} catch (Exception e) {
		    						logger.error(ResponseCode.FAIL.name(), e);
		    						serviceResponse = new ServiceResponse();
		    						serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
		    						if (messageSource != null) {
		    							// The FAIL code's value is used as the message key, with
		    							// no arguments.
		    							String message = messageSource.getMessage(ResponseCode.FAIL.getValue(), new Object[] {}, locale);
		    							serviceResponse.setResponseMsg(message);
		    						}
		    						serviceResponse.setFailCause(e);
		    					}
		    					return serviceResponse;
		    				} finally {
		    					// Runs even when onAccessForCallout or the invocation throws, so
		    					// the per-callout accounting is always closed.
		    					BoxRuntimeResourceController.afterAccessForCallout(gearName, callerName, calleeName);
		    				}
		    			} else {
		    				//callee's requests are over the limit
		    				return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Callee", calleeName);
		    			}
		    		} else {
		    			//caller's requests are over the limit
		    			return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Caller", callerName);
		    		}
		    	} else {
		    		//gear's requests are over the limit
		    		return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Gear", gearName);
		    	}
			} finally {
				BoxRuntimeResourceController.decrementAndGetCalloutCount();
			}
		}finally{
			// The request id is the NDC's first entry, or empty when no NDC was captured.
			String rId = "";
			if(ndc != null && ndc.size()>0){
				rId = ndc.get(0);
			}
			long endTime = System.nanoTime();
			// The elapsed nanoseconds are scaled by PERFORMANCE_TIME_DIVIDEND, and this outer
			// timing includes throttling and the reference lookup.
			long cost = (endTime-startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
			String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN, ServiceConstant.CALLTYPE_OUT_SERVICE, calleeName, cost, rId);
			performanceLogger.info(msg);
		}
    }

	/**
	 * When the thread's context loader is a GearClassLoader, the call is passed to LeakSafeCaller
	 * with both the box's and the gear's class loaders, and its result is used. Otherwise it is
	 * invoked directly.
	 */
	private ServiceResponse dubboInvoke(final String gearName, final String calleeName, final Map<?, ?> serviceMethodConfig, final Map<?, ?> parameters) throws Exception {
		ServiceResponse serviceResponse = null;
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		if (contextClassLoader instanceof GearClassLoader) {
			final ClassLoader boxClassLoader = DubboServiceClient.class.getClassLoader();
			final ClassLoader gearClassLoader = contextClassLoader;
			Callable<ServiceResponse> callable = new Callable<ServiceResponse>() {
    			@Override
    			public ServiceResponse call() throws Exception{
    				return doDubboInvoke(gearName, calleeName, serviceMethodConfig, parameters);
    			}
    		};
    		serviceResponse = LeakSafeCaller.call(boxClassLoader, gearClassLoader, callable);
		} else {
			serviceResponse = doDubboInvoke(gearName, calleeName, serviceMethodConfig, parameters);
		}
		return serviceResponse;
	}

	/**
	 * Invokes with the box class loader set as the thread context class loader.
	 */
	@Deprecated
	private ServiceResponse dubboInvokeByOverride(String gearName, String calleeName, Map<?, ?> serviceMethodConfig, Map<?, ?> parameters) throws Exception {
		ServiceResponse serviceResponse = null;
		ClassLoader boxClassLoader = getClass().getClassLoader();
		ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// The loader returned here is what the finally block puts back after the call.
			oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(boxClassLoader);
			serviceResponse = doDubboInvoke(gearName, calleeName, serviceMethodConfig, parameters);
		} finally {
			if (oldContextClassLoader != null) {
				CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
		return serviceResponse;
	}

    /**
     * Calls the remote method named after the callee with one DubboGenericParams argument that
     * wraps the request parameters. The protocol-level timing is logged even when $invoke throws.
     * The result must be a DubboGenericResult, or the cast throws.
     */
    private ServiceResponse doDubboInvoke(String gearName, String calleeName, Map<?, ?> serviceMethodConfig, Map<?, ?> parameters) throws ServiceNotExistException {
    	GenericService gs = getGenericService(gearName, calleeName, serviceMethodConfig);
    	String[] parameterTypes = new String[] { PARAMETER_TYPE_GENERIC };
    	Object[] args = new Object[] { new DubboGenericParams(parameters) };
    	DubboGenericResult result = null;
    	long startTime = System.nanoTime();
    	try{
    		result = (DubboGenericResult) gs.$invoke(calleeName, parameterTypes, args);
    	}finally{
			long endTime = System.nanoTime();
			long cost = (endTime-startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
			String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN_PROTOCOL, ServiceConstant.CALLTYPE_OUT_PROTOCOL, calleeName, cost, Protocol.DUBBO.name());
			performanceLogger.info(msg);
		}
        
        return DubboResponseConverter.fromResultToResponse(result);
    }

    private MessageSource getMessageSource(String gearName) {
    	MessageSource messageSource = null;
        Gear gear = GearRegistry.getGearByName(gearName);
        if (gear != null) {
            messageSource = gear.getGearMessageSource();
        }
        return messageSource;
    }

    /**
     * Returns a cached GenericService when its reference still yields one. If the cached reference
     * yields null, it is destroyed and rebuilt. A reference whose lookup throws is never cached,
     * because the put comes after referenceGet.
     */
    private GenericService getGenericService(String gearName, String serviceName, Map<?, ?> serviceMethodConfig) throws ServiceNotExistException{
    	lock.lock();
    	try{
    		String key = null;
        	if(!CollectionUtils.isEmpty(serviceMethodConfig)){
        		// For example service "orderService" with config {timeout=3000} gets the key
        		// "orderService_{timeout=3000}", so different timeouts get separate references.
        		key =  serviceName + "_" + serviceMethodConfig.toString();
        	}else{
        		key = serviceName;
        	}
        	
        	ReferenceConfig<GenericService> reference = service2ReferenceConfig.get(key);
        	if(reference == null){
        		reference = newReferenceConfig(gearName, serviceName, serviceMethodConfig, key);
        	}else{
        		if(referenceGet(reference)==null){ 
        			reference.destroy();
        			reference = newReferenceConfig(gearName, serviceName, serviceMethodConfig, key);
        		}
        	}
        	
        	GenericService gs = referenceGet(reference);
        	
        	// Any different reference that was stored under the same key is destroyed once the new
        	// one is stored.
        	ReferenceConfig<GenericService> previous = service2ReferenceConfig.put(key, reference);
        	if(previous!=null && previous != reference){
        		previous.destroy();
        	}
        	return gs;
    	}finally{
    		lock.unlock();
    	}
    }
    
    /**
     * Copies the method config entries, such as timeout and retries, onto a new ReferenceConfig
     * through MapToBean; a bean mapping error is rethrown unchecked. It then always forces generic
     * mode, sets the interface to the service name and uses the gear's shared ApplicationConfig.
     */
    private ReferenceConfig<GenericService> newReferenceConfig(String gearName, String serviceName, Map<?, ?> serviceMethodConfig, String key) throws ServiceNotExistException{
    	ReferenceConfig<GenericService> reference = null;
    	if(! CollectionUtils.isEmpty(serviceMethodConfig)){//if serviceMethodConfig is not empty
    		try {
    			reference = MapToBean.toBean(ReferenceConfig.class, serviceMethodConfig, true, null);
			} catch (BeanUtilsException e) {
				logger.error("newAndCacheReferenceConfig exception.", e);
				throw new RuntimeException(e);
			}
    	}else{
    		reference = new ReferenceConfig<GenericService>();
    	}
    	reference.setGeneric(true);
    	reference.setInterface(serviceName);
    	reference.setApplication(getApplicationConfig(gearName));
    	return reference;
    }
    
    /**
     * Turns Dubbo's "No provider available for the service" IllegalStateException into
     * ServiceNotExistException, and rethrows every other exception unchanged.
     */
    private GenericService referenceGet(ReferenceConfig<GenericService> reference) throws ServiceNotExistException{
    	GenericService gs = null; 
    	try{
    		gs = reference.get();
    	}catch(Exception e){
    		if(e instanceof IllegalStateException){
    			String message = e.getMessage();
				if(message != null && message.contains("No provider available for the service")){
    				throw new ServiceNotExistException(e);
    			}
    		}
    		throw e;
    	}
    	return gs;
    }

    /**
     * Creates one ApplicationConfig per consumer name on first use and reuses it afterwards;
     * entries are never removed.
     */
    private ApplicationConfig getApplicationConfig(String consumerName) {
        ApplicationConfig applicationConfig = applicationConfigCache.get(consumerName);
        if (applicationConfig == null) {
            applicationConfig = new ApplicationConfig();
            applicationConfig.setName(consumerName);
            applicationConfigCache.put(consumerName, applicationConfig);
        }
        return applicationConfig;
    }
    
    /**
     * A failed destroy is logged and the loop goes on to the next reference; the map keeps its
     * entries.
     */
    private void destroyReferenceConfig(Map<String, ReferenceConfig<GenericService>> referenceMap) {
    	if(!CollectionUtils.isEmpty(referenceMap)){
    		Collection<ReferenceConfig<GenericService>> referenceConfigs = referenceMap.values();
    		for (ReferenceConfig<GenericService> referenceConfig : referenceConfigs) {
    			try{
    				referenceConfig.destroy();
    			}catch(Exception e){//Log and continue when destroying reference fails.
    				logger.error("destroy ReferenceConfig exception.", e);
    			}
    		}
    	}
    }
    
    @Override
	public Protocol getProtocol() {
		return Protocol.DUBBO;
	}
    
    /**
     * Holds one call's arguments so handle can run on an executor thread.
     */
    private class DubboAsyncTask implements Callable<ServiceResponse> {
    	private String gearName;
    	private String callerName;
		private String calleeName;
		private Map<?, ?> serviceMethodConfig;
		private Map<?, ?> parameters;
		private Locale locale;
		private List<String> ndc;
    	
    	public DubboAsyncTask(String gearName, String callerName, String calleeName, Map<?, ?> serviceMethodConfig, 
    			Map<?, ?> parameters, Locale locale, List<String> ndc) {
    		this.gearName = gearName;
			this.callerName = callerName;
			this.calleeName = calleeName;
			this.serviceMethodConfig = serviceMethodConfig;
			this.parameters = parameters;
			this.locale = locale;
			this.ndc = ndc;
		}

		@Override
		public ServiceResponse call() throws Exception {
			// Copies the submitting thread's NDC onto the worker thread, so handle and the logs
			// see the same request id.
			NDC.copy(ndc);
			return handle(gearName, callerName, calleeName, serviceMethodConfig, parameters, locale, ndc);
		}
	}

}
