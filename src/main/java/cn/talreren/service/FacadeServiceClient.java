/*
 * Holds the client that one annotated field in a gear uses to call a named service. The
 * constructors check the caller and callee names and build a Properties config from the LOSClient
 * values, filling in defaults. They then register the instance in LOSClientRegisterCenter under
 * "caller-callee". A synchronous call turns the request into a parameter map and picks a protocol
 * client, using the LOCAL client when local priority applies. It runs the request through a
 * DefaultServiceInterceptorChain built from the current interceptor lists and logs the elapsed
 * time. Async and oneway calls first check the configured call type, then run the same path on a
 * shared executor. The interceptor lists stay empty until refreshSpecificLOSClientInterceptors
 * rebuilds them.
 */
package cn.talreren.service;

import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxExecutorServiceFactory;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LOSpringContext;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.beanutils.BeanToMap;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.LOException;
import cn.talreren.gear.Gear;
import cn.talreren.protocol.LocaleHolder;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientRegistry;
import cn.talreren.protocol.ProtocolClientUtil;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

public class FacadeServiceClient implements LOServiceClient {

    /**
     * Gets exactly one line per _sendRequest call, written in its finally block, including early
     * returns and thrown exceptions.
     */
    private final Logger performanceLogger = LoggerFactory
            .getLogger(LOLoggerNames.PERFORMANCE);

    private final static String ERROR_ILLEGAL_REQUEST = "'request' must be Map or a pojo can convert to Map by BeanToMap.";

    /**
     * Ascending order comparator, used for the inbound interceptors, the exception handlers and
     * every list built by resolveOneList.
     */
    private static final OrderComparator order = new OrderComparator();

    /**
     * Used only for the outbound interceptors, so they run in the reverse of the inbound order.
     */
    private static final OrderReversedComparator orderReversed = new OrderReversedComparator();

    private String gearName;
    /**
     * Looked up once at construction; _sendRequest takes its message source from it, while
     * resolveLosClientInterceptors looks the gear up again by name.
     */
    private Gear gear;

    private String calleeName;
    private String callerName;
    /**
     * "callerName-calleeName"; this is the key for registering and unregistering, so it must not
     * change while registered.
     */
    private String clientName;

    private LOSClient losclient;
    private LOSClientInterceptors losClientInterceptors;
    /**
     * Passed whole to the interceptor chain on every call; besides the annotation values,
     * putExtNames adds the caller and client names.
     */
    private Properties losClientConfig;

    /**
     * These three lists are swapped for new objects on each refresh instead of being edited, and
     * each call's chain receives whatever lists are current.
     */
    private List<OutboundServiceInterceptor> outboundServiceInterceptors = new ArrayList<OutboundServiceInterceptor>();
    private List<InboundServiceInterceptor> inboundServiceInterceptors = new ArrayList<InboundServiceInterceptor>();
    private List<InvokeServiceExceptionHandler> exceptionHandlers = new ArrayList<InvokeServiceExceptionHandler>();

    /**
     * Shared executor named async_call, which runs both async and oneway tasks.
     */
    private BoxExecutorService asyncExcutor = null;

    public FacadeServiceClient(String gearName, String callerName, Field beanField)
            throws LOException {

        this.gearName = gearName;
        this.gear = GearRegistry.getGearByName(gearName);
        // The raw caller name is validated here, and the trimmed copy is stored only afterwards.
        this.checkCallerName(gearName, callerName);
        this.losclient = beanField.getAnnotation(LOSClient.class);
        this.losClientInterceptors = beanField
                .getAnnotation(LOSClientInterceptors.class);

        this.calleeName = losclient.calleename();
        this.checkCalleeName(calleeName);

        this.callerName = callerName.trim();
        this.clientName = this.getLOSClientName(this.callerName, calleeName);

        this.asyncExcutor = BoxExecutorServiceFactory.getInstance(
                BoxExecutorServiceFactory.ExecutorName.async_call.getValue(), true);

        // The defaults step reads the Properties built by the first call, so the two must stay in
        // this order.
        this.initlosClientConfig();
        this.initlosClientConfigByDefault();

        // Must run after clientName is computed, or a null would go into the config.
        this.putExtNames();

        // Registration is the last step, so the registry only ever sees a fully configured client;
        // if it throws, construction fails.
        this.registClient();
    }

    /**
     * Performs the same steps as the field-based constructor, with both annotations supplied
     * directly.
     */
    public FacadeServiceClient(String gearName, String callerName, LOSClient losclient,
                               LOSClientInterceptors losClientInterceptors)
            throws LOException {

        this.gearName = gearName;
        this.gear = GearRegistry.getGearByName(gearName);
        this.checkCallerName(gearName, callerName);
        this.losclient = losclient;
        this.losClientInterceptors = losClientInterceptors;

        this.calleeName = this.losclient.calleename();
        this.checkCalleeName(calleeName);

        this.callerName = callerName.trim();
        this.clientName = this.getLOSClientName(this.callerName, calleeName);

        this.asyncExcutor = BoxExecutorServiceFactory.getInstance(
                BoxExecutorServiceFactory.ExecutorName.async_call.getValue(), true);

        this.initlosClientConfig();
        this.initlosClientConfigByDefault();

        this.putExtNames();

        this.registClient();
    }

    public void destroy() {
        // Unregisters before clientName is cleared, because the key is needed. After this call the
        // instance cannot send requests, since the config and lists are null.
        this.unregistClient();
        this.gearName = null;
        this.gear = null;
        this.losclient = null;
        this.losClientInterceptors = null;
        this.calleeName = null;
        this.callerName = null;
        this.clientName = null;
        this.asyncExcutor = null;

        this.losClientConfig.clear();
        this.losClientConfig = null;
        this.outboundServiceInterceptors.clear();
        this.outboundServiceInterceptors = null;
        this.inboundServiceInterceptors.clear();
        this.inboundServiceInterceptors = null;
        this.exceptionHandlers.clear();
        this.exceptionHandlers = null;
    }

    /**
     * Example: gear "shop" with caller "shop.orderBean.client" passes. With caller
     * "mall.orderBean.client" the format matches, but the text before the first dot is not "shop",
     * so it throws.
     */
    private void checkCallerName(String gearName, String callerName)
            throws LOException {
        if (callerName == null || callerName.trim().isEmpty()) {
            throw new LOException("The caller name should not be null or empty");
        }

        Matcher m = ServiceConstant.PATTERN_LOSCLIENT_CALLER_NAME.matcher(callerName);
        if (!m.matches()) {
            throw new LOException(
                    "The caller name must be in format: GearName.BeanName.FieldName and GearName/BeanName/FieldName can not contain . or space.");
        }

        String checkedGearName = callerName.substring(0,
                callerName.indexOf("."));
        if (!checkedGearName.equals(gearName)) {
            String msg = String
                    .format("The caller name is %s and the gear name is %s, do not match",
                            callerName, gearName);
            throw new LOException(msg);
        }
    }

    private void checkCalleeName(String calleeName) throws LOException {
        if (calleeName == null || calleeName.trim().isEmpty()) {
            throw new LOException("The callee name should not be null or empty");
        }

        Matcher matcher = ServiceConstant.PATTERN_LOSCLIENT_CALLEE_NAME.matcher(calleeName);
        if (!matcher.matches()) {
            throw new LOException("The calleeName name cannot contain space.");
        }
    }

    /**
     * Example: "shop.orderBean.client" and "orderService" give
     * "shop.orderBean.client-orderService".
     */
    private String getLOSClientName(String callerName, String calleeName) {
        return String.format("%s-%s", callerName, calleeName);
    }

    private void initlosClientConfig() {
        Properties tempProperties = new Properties();
        tempProperties.put(LOSClient.CALLEE_NAME, losclient.calleename());
        tempProperties.put(LOSClient.CALL_TYPE, losclient.callType());
        tempProperties.put(LOSClient.TIMEOUT, losclient.timeout());
        tempProperties.put(LOSClient.RETRIES, losclient.retries());
        tempProperties.put(LOSClient.PROTOCOL, losclient.protocol());
        tempProperties.put(LOSClient.LOCAL_PRIORITY, losclient.localPriority());

        this.losClientConfig = tempProperties;
    }

    /**
     * Each default fills only a key that has no value, after all annotation values are in.
     */
    private void initlosClientConfigByDefault() {
        if (this.losClientConfig.get(LOSClient.CALL_TYPE) == null) {
            this.losClientConfig.put(LOSClient.CALL_TYPE, LOSClient.CALL_TYPE_DEFAULT);
        }

        if (this.losClientConfig.get(LOSClient.TIMEOUT) == null) {
            this.losClientConfig.put(LOSClient.TIMEOUT, LOSClient.TIMEOUT_DEFAUT);
        }

        if (this.losClientConfig.get(LOSClient.RETRIES) == null) {
            this.losClientConfig.put(LOSClient.RETRIES, LOSClient.RETRIES_DEFAUT);
        }

        if (this.losClientConfig.get(LOSClient.PROTOCOL) == null) {
            this.losClientConfig.put(LOSClient.PROTOCOL, Protocol.DUBBO);
        }

        if (this.losClientConfig.get(LOSClient.LOCAL_PRIORITY) == null) {
            this.losClientConfig.put(LOSClient.LOCAL_PRIORITY, LOSClient.LOCAL_PRIORITY_DEFAULT);
        }

        // An MQ client never takes the LOCAL shortcut: local priority is forced to false here
        // whatever the annotation said.
        if (this.losClientConfig.get(LOSClient.PROTOCOL) == Protocol.MQ
                && (boolean) this.losClientConfig.get(LOSClient.LOCAL_PRIORITY)) {
            this.losClientConfig.put(LOSClient.LOCAL_PRIORITY, false);
        }
    }

    /**
     * Puts the names into the config so interceptors can read them from the Properties they
     * receive.
     */
    private void putExtNames() {
        this.losClientConfig.put(LOSClient.CALLER_NAME, callerName);
        this.losClientConfig.put(LOSClient.CLIENT_NAME, clientName);
    }

    private void registClient() throws LOException {
        LOSClientRegisterCenter.register(clientName, callerName, calleeName,
                this);
    }

    private void unregistClient() {
        LOSClientRegisterCenter.unregister(clientName);
    }

    /**
     * Produces the "gear.bean.field" form that checkCallerName expects, for example ("shop",
     * "orderBean", "client") gives "shop.orderBean.client".
     */
    public static String getCallerName(String gearName, String beanName,
                                       String beanFieldName) {
        return String.format("%s.%s.%s", gearName, beanName, beanFieldName);
    }

    /**
     * Does no call-type check, and runs on the calling thread with its current NDC.
     */
    @Override
    public ServiceResponse sendRequest(Object request) {
        List<String> ndc = NDC.asList();
        return this._sendRequest(request, ndc);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<?, ?> fromRequestToMap(Object request) {
        Map<?, ?> param = null;
        if (request == null) {
            return param;
        }

        Object map = null;
        try {
            map = BeanToMap.toMap(request);
        } catch (Exception e) {
            throw new IllegalArgumentException(ERROR_ILLEGAL_REQUEST, e);
        }

        if (map instanceof Map) {
            param = (Map) map;
            return param;
        } else {
            throw new IllegalArgumentException(ERROR_ILLEGAL_REQUEST);
        }
    }

    @Override
    public Future<ServiceResponse> asyncSendRequest(Object request) {
        // The NDC is captured here on the caller's thread, because the task runs on an executor
        // thread.
        List<String> ndc = NDC.asList();
        return this.asyncSendRequestWithNDC(request, ndc);
    }

    public Future<ServiceResponse> asyncSendRequestWithNDC(Object request,
                                                           List<String> ndc) {
        // On a call-type mismatch nothing is submitted; the caller gets a future that already
        // holds the failure response.
        ServiceResponse serviceResponse = checkCallType(CallType.async);
        if (serviceResponse != null) {
            return ProtocolClientUtil
                    .getFailFutureServiceResponse(serviceResponse);
        }

        ServiceAsyncTask task = new ServiceAsyncTask(request, ndc);
        return this.asyncExcutor.submit(task);
    }

    @Override
    public void onewaySendRequest(Object request) throws LOException {
        List<String> ndc = NDC.asList();
        this.onewaySendRequestWithNDC(request, ndc);
    }

    public void onewaySendRequestWithNDC(Object request, List<String> ndc)
            throws LOException {
        // checkCallType always sets an LOException as the fail cause, so this cast holds; a
        // mismatch is thrown instead of returned.
        ServiceResponse serviceResponse = checkCallType(CallType.oneway);
        if (serviceResponse != null) {
            throw (LOException) serviceResponse.getFailCause();
        }

        ServiceAsyncTask task = new ServiceAsyncTask(request, ndc);
        // The Future is discarded, so the response and any failure of a oneway call are never seen
        // by the caller.
        this.asyncExcutor.submit(task);
    }

    private ServiceResponse _sendRequest(Object request, List<String> ndc) {
        long startTime = System.nanoTime();
        try {
            Locale locale = LocaleHolder.get();
            ServiceRequest serviceRequest = new ServiceRequest();
            serviceRequest.setServiceName(calleeName);
            serviceRequest.setLocale(locale);

            Protocol protocol = (Protocol) this.losClientConfig.get(LOSClient.PROTOCOL);
            String serviceId = this.calleeName;
            // For HTTP the service id is the last path segment: "/api/order/create" gives
            // "create". A name with no "/" gives lastIndexOf -1, then 0, so the whole name is
            // kept.
            if (protocol == Protocol.HTTP) {
                serviceId = serviceId.substring(serviceId.lastIndexOf("/") + 1);
            }

            // init param
            Map<?, ?> param = null;
            // HTTP requests that are already a Map skip BeanToMap; every other case goes through
            // fromRequestToMap.
            if (protocol == Protocol.HTTP && request instanceof Map) {
                param = (Map) request;
            } else {
                param = this.fromRequestToMap(request);
            }
            serviceRequest.setParameters(param);

            // findprotocol
            ServiceClient protocolClient = null;

            // local client is priority when exsits
            boolean localPriority = (boolean) this.losClientConfig
                    .get(LOSClient.LOCAL_PRIORITY);
            // With local priority, the LOCAL client is used only when this service id has local
            // metadata and that metadata enables the configured protocol; otherwise the configured
            // protocol is used.
            if (localPriority) {
                LOSMetadata losMD = LOSMetadataCenter
                        .getLOSMetadata(serviceId);
                if (losMD != null) {
                    // check if support the specified protocol
                    @SuppressWarnings("unchecked")
                    List<Protocol> enableProtocols = (List<Protocol>) losMD
                            .getLosConfig()
                            .get(LOS.ENABLE_PROTOCOLS);
                    if (enableProtocols.contains(protocol)) {
                        // if localPriority, then translate protocol to LOCAL
                        if (protocol == Protocol.HTTP) {
                            // The LOCAL lookup uses the short id, so the request's service name is
                            // replaced with it for HTTP.
                            serviceRequest.setServiceName(serviceId);
                        }
                        protocolClient = ProtocolClientRegistry
                                .get(Protocol.LOCAL);
                    }
                }
            }

            if (protocolClient == null) {
                protocolClient = ProtocolClientRegistry.get(protocol);
            }

            MessageSource messageSource = gear.getGearMessageSource();

            // A protocol with no registered client gives a LOSCLIENT_ILLEGAL_PROTOCOL response,
            // with its text resolved from the gear's message source for the request locale.
            if (protocolClient == null) {
                return ServiceResponse
                        .getServiceResponse(
                                ResponseCode.LOSCLIENT_ILLEGAL_PROTOCOL
                                        .getValue(), messageSource,
                                serviceRequest.getLocale(), protocol);
            }

            // The chain is built fresh on every call, so a refresh of the interceptor lists
            // applies to the next request.
            DefaultServiceInterceptorChain defaultChain = new DefaultServiceInterceptorChain(
                    protocolClient, messageSource, this.outboundServiceInterceptors,
                    this.inboundServiceInterceptors, this.exceptionHandlers);

            return defaultChain.doInterceptor(this.gearName,
                    this.losClientConfig, serviceRequest);
        } finally {
            // output performance log
            String rId = "";
            // The first NDC entry serves as the request id in the log; an empty or null NDC logs
            // "".
            if (ndc != null && ndc.size() > 0) {
                rId = ndc.get(0);
            }
            long endTime = System.nanoTime();
            // Elapsed nanoseconds are scaled by the shared divisor before logging.
            long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
            String msg = String.format(
                    ServiceConstant.PERFORMANCE_LOG_PATTERN,
                    ServiceConstant.CALLTYPE_OUT_TOTAL, this.calleeName, cost,
                    rId);
            performanceLogger.info(msg);
        }
    }

    /**
     * Returns null when the configured call type equals the requested one. Otherwise it returns a
     * failure response whose message names both types and whose fail cause is an LOException with
     * that message.
     */
    private ServiceResponse checkCallType(CallType targetCallType) {
        // check call type
        CallType callType = (CallType) this.losClientConfig.get(LOSClient.CALL_TYPE);
        if (callType != targetCallType) {
            ServiceResponse serviceResponse = new ServiceResponse();
            serviceResponse.setResponseCode(ResponseCode.LOSCLIENT_ILLEGAL_CALL_TYPE
                    .getValue());
            String msg = String
                    .format("%s: the config call type of this client <%s> is not <%s>",
                            ResponseCode.LOSCLIENT_ILLEGAL_CALL_TYPE.name(),
                            callType, targetCallType);
            serviceResponse.setResponseMsg(msg);
            serviceResponse.setFailCause(new LOException(msg));
            return serviceResponse;
        }
        return null;
    }

    /**
     * True only when an element equals the given string exactly; an empty array gives false.
     */
    private boolean containProtocol(String protocol, String[] protocols) {
        for (String temp : protocols) {
            if (temp.equals(protocol)) {
                return true;
            }
        }
        return false;
    }

    // partial interface for inner use
    public void refreshSpecificLOSClientInterceptors() {
        this.resolveLosClientInterceptors();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void resolveLosClientInterceptors() {
        // The gear is fetched again by name instead of using the stored field.
        Gear gear = GearRegistry.getGearByName(this.gearName);
        LOSpringContext gearApplicationContext = gear.getGearSpringContext();

        // get all from gear
        Map<String, OutboundServiceInterceptor> allOutbound = gearApplicationContext
                .getBeansOfType(OutboundServiceInterceptor.class);
        Map<String, InboundServiceInterceptor> allInbound = gearApplicationContext
                .getBeansOfType(InboundServiceInterceptor.class);
        Map<String, InvokeServiceExceptionHandler> allHandlers = gearApplicationContext
                .getBeansOfType(InvokeServiceExceptionHandler.class);

        // get from gear
        List<OutboundServiceInterceptor> gearOutboundServiceInterceptors = gear
                .getOutboundServiceInterceptors();
        List<InboundServiceInterceptor> gearInboundServiceInterceptors = gear
                .getInboundServiceInterceptors();
        List<InvokeServiceExceptionHandler> gearInvokeServiceExceptionHandlers = gear
                .getInvokeServiceExceptionHandlers();

        // get from annotation
        List<OutboundServiceInterceptor> customOutboundServiceInterceptors = new ArrayList<OutboundServiceInterceptor>();
        List<InboundServiceInterceptor> customInboundServiceInterceptors = new ArrayList<InboundServiceInterceptor>();
        List<InvokeServiceExceptionHandler> customInvokeServiceExceptionHandlers = new ArrayList<InvokeServiceExceptionHandler>();
        List<OutboundServiceInterceptor> excludeOutboundServiceInterceptors = new ArrayList<OutboundServiceInterceptor>();
        List<InboundServiceInterceptor> excludeInboundServiceInterceptors = new ArrayList<InboundServiceInterceptor>();
        List<InvokeServiceExceptionHandler> excludeInvokeServiceExceptionHandlers = new ArrayList<InvokeServiceExceptionHandler>();

        if (this.losClientInterceptors != null) {
            FilterMergeMode mergeMode = this.losClientInterceptors
                    .mergeMode();
            String[] customList = this.losClientInterceptors.customList();
            String[] excludeList = this.losClientInterceptors.excludeList();

            // Names are de-duplicated and must all exist as beans. One name may match a bean of
            // one, two or all three types, and it then lands in each matching list.
            if (customList != null && customList.length > 0) {
                List<String> customNames = Lists.newArrayList(customList);
                // Without this step a name listed twice would add the same bean twice.
                CommonUtils.removeDuplicated(customNames);
                // check custom beans existed
                checkBeansExisted(gearApplicationContext, customNames);
                // get custom filters from all filters.
                customOutboundServiceInterceptors = resolveOneList(allOutbound,
                        customNames);
                customInboundServiceInterceptors = resolveOneList(allInbound,
                        customNames);
                customInvokeServiceExceptionHandlers = resolveOneList(
                        allHandlers, customNames);
            }

            if (excludeList != null && excludeList.length > 0) {
                List<String> excludeNames = Lists.newArrayList(excludeList);
                CommonUtils.removeDuplicated(excludeNames);
                // check exclude beans existed
                checkBeansExisted(gearApplicationContext, excludeNames);
                // get exclude filters from all filters.
                excludeOutboundServiceInterceptors = resolveOneList(allOutbound,
                        excludeNames);
                excludeInboundServiceInterceptors = resolveOneList(allInbound,
                        excludeNames);
                excludeInvokeServiceExceptionHandlers = resolveOneList(
                        allHandlers, excludeNames);
            }

            // each refresh starts afresh instead of adding to the last one
            this.outboundServiceInterceptors = new ArrayList<OutboundServiceInterceptor>();
            this.inboundServiceInterceptors = new ArrayList<InboundServiceInterceptor>();
            this.exceptionHandlers = new ArrayList<InvokeServiceExceptionHandler>();
            switch (mergeMode) {
                // Only the custom beans are used: the gear's lists and the exclude list play no
                // part.
                case OVERRIDE:
                    // use custom & append filters only, all of them have been
                    // sorted already.
                    this.outboundServiceInterceptors
                            .addAll(customOutboundServiceInterceptors);
                    this.inboundServiceInterceptors
                            .addAll(customInboundServiceInterceptors);
                    this.exceptionHandlers.addAll(customInvokeServiceExceptionHandlers);
                    break;
                case MERGE:
                    // start from gear filters, add custom filters, remove
                    // excluded filters, return sorted filters.
                    this.outboundServiceInterceptors.addAll(gearOutboundServiceInterceptors);
                    this.outboundServiceInterceptors.addAll(customOutboundServiceInterceptors);
                    // removeAll drops every equal occurrence, including one that came from the
                    // gear list and one that came from the custom list.
                    this.outboundServiceInterceptors.removeAll(excludeOutboundServiceInterceptors);

                    this.exceptionHandlers.addAll(gearInvokeServiceExceptionHandlers);
                    this.exceptionHandlers.addAll(customInvokeServiceExceptionHandlers);
                    this.exceptionHandlers.removeAll(excludeInvokeServiceExceptionHandlers);

                    this.inboundServiceInterceptors.addAll(gearInboundServiceInterceptors);
                    this.inboundServiceInterceptors.addAll(customInboundServiceInterceptors);
                    this.inboundServiceInterceptors.removeAll(excludeInboundServiceInterceptors);
                default:
                    break;
            }

        } else {
            // use the ones gear defined if no interceptors configed.
            this.outboundServiceInterceptors = gearOutboundServiceInterceptors;
            this.inboundServiceInterceptors = gearInboundServiceInterceptors;
            this.exceptionHandlers = gearInvokeServiceExceptionHandlers;
        }

        // sort the final interceptors which used in business.
        Collections.sort(outboundServiceInterceptors, orderReversed);
        Collections.sort(inboundServiceInterceptors, order);
        Collections.sort(exceptionHandlers, order);
    }

    /**
     * check if all the beans that in the given bean name list exist in
     * Application.
     */
    private void checkBeansExisted(LOSpringContext gearSpringContext,
                                   List<String> beanNames) {
        // Every missing name goes into a single exception. Example: with ["a", "b"] and only "a"
        // defined, the message is "No bean named 'b' is defined;".
        if (beanNames == null || beanNames.isEmpty()) {
            return;
        }

        List<String> notExisteds = new ArrayList<String>();
        for (String beanName : beanNames) {
            if (!gearSpringContext.containsBean(beanName)) {
                notExisteds.add(beanName);
            }
        }
        if (notExisteds.size() > 0) {
            String format = "No bean named '%s' is defined";
            StringBuilder builder = new StringBuilder();
            for (String e : notExisteds) {
                String msg = String.format(format, e);
                builder.append(msg).append(";");
            }
            throw new IllegalArgumentException(builder.toString());
        }
    }

    /**
     * filter the given beans by config.
     *
     * @param allBeans        e.g. all inbound filter beans in current container.
     * @param configedBeanNames e.g. beans names parsed from annotation @LOSClientInterceptors.
     */
    private <T extends Order> List<T> resolveOneList(
            Map<String, T> allBeans, List<String> configedBeanNames) {
        // Names with no bean of this type are skipped silently; the order of the result comes from
        // the sort, not from the order of the names.
        List<T> resolved = new ArrayList<T>();

        for (String configed : configedBeanNames) {
            if (allBeans.containsKey(configed)) {
                resolved.add(allBeans.get(configed));
            }
        }

        // sort to get by order
        if (resolved != null) {
            Comparator<? super T> comparator = new OrderComparator();
            Collections.sort(resolved, comparator);
        }

        return resolved;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Returns the live Properties, so changes made through it affect later calls.
     */
    public Properties getLosClientConfig() {
        return losClientConfig;
    }

    public LOSClientInterceptors getLosClientInterceptors() {
        return losClientInterceptors;
    }

    /**
     * Wraps one _sendRequest call for the executor and carries the NDC captured on the submitting
     * thread.
     */
    private class ServiceAsyncTask implements Callable<ServiceResponse> {
        private Object request;
        private List<String> ndc;

        public ServiceAsyncTask(Object request, List<String> ndc) {
            super();
            this.request = request;
            this.ndc = ndc;
        }

        @Override
        public ServiceResponse call() throws Exception {
            // Hands the captured NDC to the worker thread before the call, and clears it in the
            // finally block so a pooled thread does not carry it into the next task.
            NDC.copy(this.ndc);
            try {
                return _sendRequest(request, ndc);
            } finally {
                NDC.clear();
            }
        }

    }

}
