/*
 * Sends service calls to remote HTTP endpoints through a pooled Apache HttpClient and turns each
 * reply into a ServiceResponse. The lifecycle calls must run in order: init reads and merges the
 * HTTP client properties, start builds the connection manager and client from them, stop closes
 * the client and clears the shared fields, and destroy drops the config. The sync, async and
 * oneway entry points capture the caller's NDC, validate the service config and callee, and all
 * reach _sendRequest, which applies callout throttling and timing before httpInvoke. Each request
 * becomes a GET or POST built from an HttpForm in the request parameters and is retried per the
 * config. The response body becomes a string, a file on disk, or nothing, depending on its
 * Content-Type.
 */
package cn.talreren.protocol.http;

import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxRuntimeResourceController;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.leak.prevention.LeakSafeCaller;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.FreemarkerUtil;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.LONetUtil;
import cn.talreren.common.util.NDC;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;
import cn.talreren.gear.Gear;
import cn.talreren.gear.GearClassLoader;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientUtil;
import cn.talreren.protocol.httpclient.HttpForm;
import cn.talreren.protocol.httpclient.HttpFormBody;
import cn.talreren.protocol.httpclient.HttpResponseContentType;
import cn.talreren.protocol.httpclient.HttpResponseDTO;
import cn.talreren.service.CallType;
import cn.talreren.service.LOSClient;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceConstant;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.pool.PoolStats;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * The HTTP Remote Service Client. In addition to the inherited Methods. At
 * least, it also need to have other functions: </br>
 * 1. Sending HTTP Request Synchronously. </br>
 * 2. Receiving HTTP Response. And parsing it to <code>ServiceResponse</code>. </br>
 * 3. Closing the Connection resource. </br>
 * 4. Catching the Exception fired by HTTP. Otherwise throwing the
 * <code>LOException</code>.
 */
public class HttpServiceClient extends LifecycleBase implements ServiceClient {

    /**
     * The HTTP Remote Service Client's Logger
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Logger for the elapsed-time lines written once per outbound service call and once per
     * protocol-level execute attempt.
     */
    private final Logger performanceLogger = LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);

    /**
     * Logger for lifecycle events
     */
    private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    /**
     * Classpath folder holding the default properties template that initHttpClientCfg renders
     * before applying box settings.
     */
    private static final String CLASSPATH_PREFIX = "cn/talreren/protocol/http/";

    /**
     * the default HTTP Client config File
     */
    private static final String DEFAULT_HTTPCLIENT_CONFIG_FILE = "def.httpclient.properties";

    /**
     * Header names and defaults used when building request entities; DEFAULT_CHARSET is also used
     * to URL-encode form pairs and to decode string responses that declare no charset.
     */
    private static String HEADER_CONTENT_TYPE = "Content-Type";

    private static String DEFAULT_CONTENT_TYPE = "text/plain";

    private static String DEFAULT_CHARSET = "UTF-8";

    private static String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Size in bytes of the copy buffer used when writing a downloaded response body to disk.
     */
    private static final int HTTPCLIENT_FILE_DOWNLOAD_BUFFERSIZE = 1024;

    /**
     * The Box Name
     */
    private String boxName = null;
    /**
     * the HTTP Client config attributes
     */
    private HttpClientConfigAttrs httpClientConfigAttrs = null;

    /**
     * These three are created in initHttpClient during start and set back to null in stop, so
     * requests can only be executed between those two calls.
     */
    private PoolingHttpClientConnectionManager connManager = null;
    /**
     * Base request settings from config; excuteHttpRequest copies it whenever a per-call timeout
     * is given, so it must exist before any request runs.
     */
    private RequestConfig defaultRequestConfig = null;
    private CloseableHttpClient httpclient = null;

    /**
     * the Executor for Async or Oneway Call
     */
    private BoxExecutorService asyncExcutor = null;

    /**
     * whether need to check the CallType, if set to true, the sync call, async
     * call, oneway call can not mixed.
     */
    private boolean checkCallType = false;

    /**
     * @return the checkCallType
     */
    public boolean isCheckCallType() {
        // Nothing in this class assigns true to the flag, so the call-type guards in the three
        // send paths are skipped unless it is changed elsewhere.
        return checkCallType;
    }

    /**
     * @param asyncExcutor the asyncExcutor to set
     */
    public void setAsyncExcutor(BoxExecutorService asyncExcutor) {
        // Must be set before async or oneway sends; both report a failure while it is null, and
        // stopInternal resets it to null.
        this.asyncExcutor = asyncExcutor;
    }

    /**
     * The box name feeds getName and the box-specific properties file path built in
     * initHttpClientCfg.
     */
    public HttpServiceClient(String boxName) {
        this.boxName = boxName;
    }

    /*
     * (non-Javadoc)
     *
     * @see cn.talreren.common.Component#getName()
     */
    @Override
    public String getName() {
        // For example, box "order" gives the component name "order_HttpServiceClient".
        return this.boxName + "_" + getClass().getSimpleName();
    }

    @Override
    protected Logger getLifecycleLogger() {
        return this.lifecycleLogger;
    }

    @Override
    protected void initInternal() throws LOException {
        // Only loads configuration; the client itself is built later in startInternal, which reads
        // the httpClientConfigAttrs set here.
        this.initHttpClientCfg();
    }

    @Override
    protected void startInternal() throws LOException {
        // Depends on initInternal having run first, since initHttpClient reads
        // httpClientConfigAttrs for every setting.
        this.initHttpClient();
    }

    @Override
    protected void stopInternal() throws LOException {
        // Nothing to release when start never ran; the null check also turns a second stop into a
        // no-op.
        if (this.httpclient != null) {
            try {
                this.httpclient.close();
            } catch (IOException e) {
                // If close fails the throw skips the resets below, so the fields keep their old
                // values.
                throw new LOException("HttpClient close fail", e);
            }
            // Cleared so no later call reaches a closed pool; the executor is dropped as well, so
            // async and oneway sends fail until it is set again.
            this.httpclient = null;
            this.connManager = null;
            this.defaultRequestConfig = null;
            this.asyncExcutor = null;
        }
    }

    @Override
    protected void destroyInternal() throws LOException {
        // Config is released only at destroy, so a stop followed by start can rebuild the client
        // from the same attributes.
        this.httpClientConfigAttrs = null;
    }

    @Override
    public ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
        // The NDC is captured on the calling thread so the performance log can use its first entry
        // as the request id.
        List<String> ndc = NDC.asList();
        return this.sendRequestWithNDC(gearName, serviceConfig, request, ndc);
    }

    private ServiceResponse sendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) {
        // A non-null result is a ready-made failure response describing what is wrong with the
        // config, returned without any network activity.
        ServiceResponse serviceResponse = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
        if (serviceResponse != null) {
            return serviceResponse;
        }
        // With checking on, a config whose call type is async or oneway is refused here; a missing
        // call type counts as sync and passes.
        if (this.isCheckCallType() && (this.isAsync(serviceConfig) || this.isOneway(serviceConfig))) {
            return ProtocolClientUtil.getFailServiceResponseByMsg("CallType is not 'sync', can not call 'sendRequest'.");
        }

        String serviceName = request.getServiceName();
        String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
        String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
        // The request must target the same endpoint the config names, because calleeName is later
        // used directly as the request URL.
        if (!calleeName.equals(serviceName)) {
            return ProtocolClientUtil.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
        }

        // Runs on the calling thread; failures come back as a ServiceResponse with a FAIL code
        // rather than as an exception.
        return this._sendRequest(gearName, callerName, calleeName, serviceConfig, request, ndc);
    }

    @Override
    public Future<ServiceResponse> asyncSendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
        // Captured now, because the task later runs on an executor thread whose own NDC is
        // unrelated to this call.
        List<String> ndc = NDC.asList();
        return this.asyncSendRequestWithNDC(gearName, serviceConfig, request, ndc);
    }

    /**
     * Every failure before submission is wrapped in an already-completed Future carrying the
     * failure response, so callers always get a Future back.
     */
    private Future<ServiceResponse> asyncSendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) {

        ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
        if (serviceResponseForCheck != null) {
            return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponseForCheck);
        }
        if (this.asyncExcutor == null) {
            ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("ExecutorService asyncExcutor is null.");
            return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
        }

        // Unlike the sync check, a missing call type fails here when checking is on, since only
        // CallType.async passes.
        if (this.isCheckCallType() && !this.isAsync(serviceConfig)) {
            ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("CallType is not 'async', can not call 'asyncSendRequest'.");
            return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
        }

        String serviceName = request.getServiceName();
        String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
        String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
        // An empty or null calleeName is rejected before the equality check is reached.
        if (StringUtils.isEmpty(calleeName) || !calleeName.equals(serviceName)) {
            ServiceResponse serviceResponse = ProtocolClientUtil.getFailServiceResponseByMsg("calleeName is not equals serviceName.");
            return ProtocolClientUtil.getFailFutureServiceResponse(serviceResponse);
        }

        HttpAsyncTask task = new HttpAsyncTask(gearName, serviceConfig, request, callerName, calleeName, ndc);
        // The Future yields whatever _sendRequest returns on the executor thread, including
        // throttle and fail responses.
        return this.asyncExcutor.submit(task);
    }

    @Override
    public void onewaySendRequest(String gearName, Properties serviceConfig, ServiceRequest request) throws LOException {
        List<String> ndc = NDC.asList();
        this.onewaySendRequestWithNDC(gearName, serviceConfig, request, ndc);
    }

    /**
     * Runs the same checks as the async path, but each failure is thrown as LOException since
     * there is no result object to carry it.
     */
    private void onewaySendRequestWithNDC(String gearName, Properties serviceConfig, ServiceRequest request, List<String> ndc) throws LOException {
        ServiceResponse serviceResponseForCheck = ProtocolClientUtil.checkServiceConfig(gearName, serviceConfig);
        if (serviceResponseForCheck != null) {
            throw new LOException(serviceResponseForCheck.getResponseMsg());
        }
        if (this.asyncExcutor == null) {
            throw new LOException("ExecutorService asyncExcutor is null.");
        }

        if (this.isCheckCallType() && !this.isOneway(serviceConfig)) {
            throw new LOException("CallType is not 'oneway', can not call 'onewaySendRequest'.");
        }

        String serviceName = request.getServiceName();
        String callerName = serviceConfig.getProperty(LOSClient.CALLER_NAME);
        String calleeName = serviceConfig.getProperty(LOSClient.CALLEE_NAME);
        if (!calleeName.equals(serviceName)) {
            throw new LOException("calleeName is not equals serviceName.");
        }

        HttpAsyncTask task = new HttpAsyncTask(gearName, serviceConfig, request, callerName, calleeName, ndc);
        // The returned Future is not kept, so the response and any failure inside the task never
        // reach the caller.
        this.asyncExcutor.submit(task);
    }

    private boolean isAsync(Properties serviceConfig) {
        // The value is cast from the raw Properties map, so the config must hold a CallType object
        // under this key; a string there would throw ClassCastException.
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

    /**
     * Wraps httpInvoke with callout accounting and throttling, and logs the elapsed time for the
     * callee in the outer finally whatever the outcome.
     */
    private ServiceResponse _sendRequest(String gearName, String callerName, String calleeName, Properties serviceConfig, ServiceRequest request, List<String> ndc) {

        // Taken before throttling, so throttled and failed calls are timed and logged too.
        long startTime = System.nanoTime();
        try {
            MessageSource messageSource = this.getMessageSource(gearName);
            Locale locale = request.getLocale();
            try {
                // The count is raised before any check and lowered in the outer finally, so it
                // stays balanced even when a throttle rejects the call or an exception escapes.
                BoxRuntimeResourceController.incrementAndGetCalloutCount();
                // Three limits are checked in turn, gear, then caller, then callee; the first one
                // that refuses yields an exceed-threshold response naming which kind and which
                // name hit the limit.
                if (!BoxRuntimeResourceController.throttlingGearCallout(gearName)) {
                    return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Gear", gearName);
                }
                if (!BoxRuntimeResourceController.throttlingCaller(callerName)) {
                    return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Caller", callerName);
                }
                if (!BoxRuntimeResourceController.throttlingCallee(calleeName)) {
                    return ServiceResponse.getServiceResponse(ResponseCode.LOSCLIENT_EXCEED_THRESHOLD.getValue(), messageSource, locale, "Callee", calleeName);
                }
                try {
                    // onAccess and afterAccess bracket only the real invocation, so they pair up
                    // only when all three throttles passed.
                    BoxRuntimeResourceController.onAccessForCallout(gearName, callerName, calleeName);
                    return this.httpInvoke(gearName, calleeName, serviceConfig, request);
                } finally {
                    BoxRuntimeResourceController.afterAccessForCallout(gearName, callerName, calleeName);
                }
            } finally {
                BoxRuntimeResourceController.decrementAndGetCalloutCount();
            }
        } finally {
            // The first NDC entry serves as the request id; a null or empty NDC logs an empty id.
            String rId = "";
            if (ndc != null && ndc.size() > 0) {
                rId = ndc.get(0);
            }
            long endTime = System.nanoTime();
            // Nanoseconds are divided by the shared dividend to get the unit the performance
            // pattern expects.
            long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
            String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN, ServiceConstant.CALLTYPE_OUT_SERVICE, calleeName, cost, rId);
            this.performanceLogger.info(msg);
        }

    }

    /**
     * Runs the HTTP call under the box class loader; how the switch happens depends on whether the
     * current thread's context loader is a gear loader.
     */
    private ServiceResponse httpInvoke(final String gearName, final String calleeName, final Properties serviceConfig, ServiceRequest request) {
        final Map<?, ?> params = request.getParameters();
        ServiceResponse serviceResponse = null;
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // A gear thread goes through LeakSafeCaller with both loaders; any other thread has its
        // context loader swapped directly for the duration of the call.
        if (contextClassLoader instanceof GearClassLoader) {
            ClassLoader boxClassLoader = HttpServiceClient.class.getClassLoader();
            ClassLoader gearClassLoader = contextClassLoader;
            Callable<ServiceResponse> callable = new Callable<ServiceResponse>() {

                @Override
                public ServiceResponse call() throws Exception {
                    // The parameters were read before the callable was built, so the anonymous
                    // class only captures final locals.
                    return HttpServiceClient.this.doHttpInvoke(gearName, calleeName, serviceConfig, params);
                }

            };

            serviceResponse = LeakSafeCaller.call(boxClassLoader, gearClassLoader, callable);
        } else {
            serviceResponse = this.httpInvokeByOverride(gearName, calleeName, serviceConfig, request);
        }

        return serviceResponse;
    }

    private ServiceResponse httpInvokeByOverride(String gearName, String calleeName, Properties serviceConfig, ServiceRequest request) {
        Map<?, ?> params = request.getParameters();
        ServiceResponse serviceResponse = null;
        ClassLoader boxClassLoader = this.getClass().getClassLoader();
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The previous loader is restored in the finally block even if doHttpInvoke throws, so
            // the caller's thread keeps its own loader afterwards.
            oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(boxClassLoader);
            serviceResponse = this.doHttpInvoke(gearName, calleeName, serviceConfig, params);
        } finally {
            if (oldContextClassLoader != null) {
                CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
            }
        }
        return serviceResponse;
    }

    private ServiceResponse doHttpInvoke(String gearName, String calleeName, Properties serviceConfig, Map<?, ?> params) {
        // No parameters means a plain GET on calleeName with an empty form, so later steps can
        // still ask the form for headers and a download directory.
        if (params == null || params.isEmpty()) {
            HttpGet httpget = new HttpGet(calleeName);
            HttpForm form = new HttpForm();
            return this.excuteHttpRequest(gearName, form, httpget, serviceConfig);
        }
        // Otherwise the HttpForm must sit under KEY_FORM; a missing form is a failure, and the
        // form's own flag chooses GET or POST.
        HttpForm form = (HttpForm) params.get(HttpForm.KEY_FORM);
        if (form == null) {
            String msg = String.format("Can not find HttpForm using key #{%s}#.", HttpForm.KEY_FORM);
            return this.getFailServiceResponse(msg, null);
        }
        if (form.isHttpGetOrNot()) {
            return this.httpGet(gearName, form, calleeName, serviceConfig);
        }
        return this.httpPost(gearName, form, calleeName, serviceConfig);
    }

    /**
     * Builds a POST whose body depends on the form body type: a raw string, URL-encoded pairs, or,
     * for any other type, a multipart upload with optional text parts.
     */
    private ServiceResponse httpPost(String gearName, HttpForm form, String calleeName, Properties serviceConfig) {
        HttpPost httppost = new HttpPost(calleeName);
        Map<String, String> header = form.getHeader();
        // Every form header is copied to the request, including Content-Type, which the string
        // branch also reads for the entity type.
        for (String key : header.keySet()) {
            httppost.addHeader(key, header.get(key));
        }
        HttpFormBody formBody = form.getFormBody();
        if (formBody == null) {
            return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
        }
        String contentType = formBody.getContentType();
        // For example, a JSON string with a form header Content-Type of application/json is sent
        // as application/json in UTF-8; without that header text/plain is used, and a null string
        // sends the POST without a body.
        if (contentType.equals(HttpFormBody.TYPE_STRING)) {
            String content = (String) formBody.getContent();
            if (content != null) {
                String content_type = header.get(HEADER_CONTENT_TYPE);
                if (content_type == null) {
                    content_type = DEFAULT_CONTENT_TYPE;
                }
                httppost.setEntity(new StringEntity(content, ContentType.create(content_type, DEFAULT_CHARSET)));
            }
            return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
        } else if (contentType.equals(HttpFormBody.TYPE_NAME_VALUE_PAIR)) {
            @SuppressWarnings("unchecked")
            Map<String, String> content = (Map<String, String>) formBody.getContent();
            // A null or empty map leaves the POST without a body.
            if (content != null && !content.isEmpty()) {
                try {
                    this.setNVPToHttppost(httppost, content);
                } catch (UnsupportedEncodingException e) {
                    return this.getFailServiceResponse("form body url encoding fail.", e);
                }
            }
            return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
        } else {

            // For any other type the content map holds up to two entries: files under
            // KEY_TYPE_FILE_FILES and text values under KEY_TYPE_FILE_COMMENTS.
            @SuppressWarnings("unchecked")
            Map<String, Object> content = (Map<String, Object>) formBody.getContent();

            @SuppressWarnings("unchecked")
            Map<String, File> content_Files = (Map<String, File>) content.get(HttpFormBody.KEY_TYPE_FILE_FILES);

            @SuppressWarnings("unchecked")
            Map<String, String> content_NameValuePairs = (Map<String, String>) content.get(HttpFormBody.KEY_TYPE_FILE_COMMENTS);

            // With files present, each file becomes a binary part named by its map key, and any
            // text values are added beside them as UTF-8 text/plain parts.
            if (content_Files != null && !content_Files.isEmpty()) {
                MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
                for (String fileName : content_Files.keySet()) {
                    File file = content_Files.get(fileName);
                    FileBody bin = new FileBody(file);
                    multiPartEntityBuilder.addPart(fileName, bin);
                }

                if (content_NameValuePairs != null && !content_NameValuePairs.isEmpty()) {
                    for (String key : content_NameValuePairs.keySet()) {
                        String value = content_NameValuePairs.get(key);
                        StringBody comment = new StringBody(value, ContentType.create(DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET));
                        multiPartEntityBuilder.addPart(key, comment);
                    }
                    httppost.setEntity(multiPartEntityBuilder.build());
                    return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
                }
                httppost.setEntity(multiPartEntityBuilder.build());
                return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
            } else {
                // Without files, the text values fall back to a URL-encoded form, the same as the
                // name-value branch; with neither, the POST is sent empty.
                if (content_NameValuePairs != null && !content_NameValuePairs.isEmpty()) {
                    try {
                        this.setNVPToHttppost(httppost, content_NameValuePairs);
                    } catch (UnsupportedEncodingException e) {
                        return this.getFailServiceResponse("form body url encoding fail.", e);
                    }
                    return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
                }
                return this.excuteHttpRequest(gearName, form, httppost, serviceConfig);
            }
        }
    }

    /**
     * Builds a GET; only name-value bodies are allowed, and they become query parameters appended
     * to calleeName.
     */
    private ServiceResponse httpGet(String gearName, HttpForm form, String calleeName, Properties serviceConfig) {
        HttpGet httpget = new HttpGet(calleeName);
        Map<String, String> header = form.getHeader();
        for (String key : header.keySet()) {
            httpget.addHeader(key, header.get(key));
        }
        HttpFormBody formBody = form.getFormBody();
        if (formBody == null) {
            return this.excuteHttpRequest(gearName, form, httpget, serviceConfig);
        }
        String contentType = formBody.getContentType();
        if (contentType.equals(HttpFormBody.TYPE_NAME_VALUE_PAIR)) {
            @SuppressWarnings("unchecked")
            Map<String, String> content = (Map<String, String>) formBody.getContent();
            if (content != null && !content.isEmpty()) {
                try {
                    URIBuilder calleeURIBuilder = new URIBuilder(calleeName);
                    for (String key : content.keySet()) {
                        calleeURIBuilder.addParameter(key, content.get(key));
                    }
                    URI calleeURI = calleeURIBuilder.build();
                    httpget.setURI(calleeURI);
                    return this.excuteHttpRequest(gearName, form, httpget, serviceConfig);
                } catch (URISyntaxException e) {
                    return this.getFailServiceResponse("http get url construct fail.", e);
                }
            }
            return this.excuteHttpRequest(gearName, form, httpget, serviceConfig);
        }
        // Any other body type, such as a string or file body, is refused for GET.
        String msg = String.format("About httpget, the form content type must be #{%s}#.", HttpFormBody.TYPE_NAME_VALUE_PAIR);
        return this.getFailServiceResponse(msg, null);
    }

    /**
     * Returns null when no gear is registered under the name; the throttle responses in
     * _sendRequest then receive a null message source.
     */
    private MessageSource getMessageSource(String gearName) {
        MessageSource messageSource = null;
        Gear gear = GearRegistry.getGearByName(gearName);
        if (gear != null) {
            messageSource = gear.getGearMessageSource();
        }
        return messageSource;
    }

    private void setNVPToHttppost(HttpPost httppost, Map<String, String> content) throws UnsupportedEncodingException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (String key : content.keySet()) {
            nvps.add(new BasicNameValuePair(key, content.get(key)));
        }
        // Pairs are URL-encoded with UTF-8 into an application/x-www-form-urlencoded body that
        // replaces any entity set before.
        httppost.setEntity(new UrlEncodedFormEntity(nvps, DEFAULT_CHARSET));
    }

    /**
     * Central failure builder: the message is logged at error level with the cause, which may be
     * null, and the same cause is stored on the response.
     */
    private ServiceResponse getFailServiceResponse(String msg, Exception exception) {
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
        serviceResponse.setResponseMsg(msg);
        serviceResponse.setFailCause(exception);
        this.logger.error(msg, exception);
        return serviceResponse;
    }

    private ServiceResponse excuteHttpRequest(String gearName, HttpForm form, HttpRequestBase httpRequest, Properties serviceConfig) {
        // Timeout and retries are read through toString and parsed, so both numeric and string
        // values in the config work; absent values mean zero.
        Object configedTimeout = serviceConfig.get(LOSClient.TIMEOUT);
        int timeout = 0;
        if (configedTimeout != null) {
            timeout = Integer.valueOf(configedTimeout.toString());
        }

        int retries = 0;
        Object configedRetries = serviceConfig.get(LOSClient.RETRIES);
        if (configedRetries != null) {
            retries = Integer.valueOf(configedRetries.toString());
        }

        // A positive timeout only changes the wait for a pooled connection; socket and connect
        // timeouts keep their configured values. For example, timeout 3000 gives a copy of the
        // defaults with connection request timeout 3000.
        if (timeout > 0) {
            RequestConfig requestConfig = RequestConfig.copy(this.defaultRequestConfig).setConnectionRequestTimeout(timeout).build();
            httpRequest.setConfig(requestConfig);
        }

        LOException sendRequestException = null;
        // Zero or negative retries means exactly one attempt, with its failure returned at once.
        if (retries <= 0) {
            try {
                return this._excuteHttpRequest(gearName, form, httpRequest);
            } catch (LOException e) {
                sendRequestException = e;
                return this.getFailServiceResponse(ResponseCode.FAIL.name(), sendRequestException);
            }
        }

        /* retry */
        for (int index = 0; index <= retries; index++) {
            // With retries N the loop makes up to N+1 attempts on the same request object,
            // returning on the first that does not throw; retries 2 means three tries. Only a
            // failed execute throws, so a reply that arrives but fails in handling is returned
            // without a retry.
            try {
                return this._excuteHttpRequest(gearName, form, httpRequest);
            } catch (LOException e) {
                sendRequestException = e;
            }
        }
        // Only the last failure is reported as the cause.
        return this.getFailServiceResponse(ResponseCode.FAIL.name(), sendRequestException);
    }

    /**
     * Executes the request and turns the reply into a ServiceResponse; it throws only when the
     * client call itself fails, which is the case excuteHttpRequest retries.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH", justification = "response can not be null if execute success.")
    private ServiceResponse _excuteHttpRequest(String gearName, HttpForm form, HttpRequestBase httpRequest) throws LOException {

        CloseableHttpResponse response = null;
        boolean invokeCloseResponse = false;
        long startTime = System.nanoTime();
        try {
            response = this.httpclient.execute(httpRequest);
        } catch (Exception e) {
            invokeCloseResponse = true;
            // Any exception from execute, such as an I/O or protocol error, is wrapped with the
            // FAIL code.
            throw new LOException(ResponseCode.FAIL.getValue(), e);
        } finally {
            // The protocol timing line is written in finally, so every attempt, successful or not,
            // is logged with its URI and protocol name.
            long endTime = System.nanoTime();
            long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
            String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN_PROTOCOL, ServiceConstant.CALLTYPE_OUT_PROTOCOL, httpRequest.getURI().toString(), cost,
                    Protocol.HTTP.name());
            this.performanceLogger.info(msg);

            if (invokeCloseResponse && response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    this.logger.error("The CloseableHttpResponse close fail.", e);
                }
            }
        }

        try {
            // A response without Content-Type is given the IS_EMPTY marker value before
            // classification.
            Header content_type = response.getFirstHeader(HEADER_CONTENT_TYPE);
            String content_type_value = HttpResponseContentType.IS_EMPTY;
            if (content_type != null) {
                content_type_value = content_type.getValue();
            }
            HttpResponseContentType responseContentType = this.checkContentType(content_type_value, response, httpRequest.getURI().toString());
            // Classification and handling errors become a fail response instead of an exception,
            // so they end the retry loop.
            return this.handleResponse(gearName, form, responseContentType, response);
        } catch (Exception e) {
            return this.getFailServiceResponse(ResponseCode.FAIL.name(), e);
        } finally {
            try {
                // The response is closed on every path, which returns its connection to the pool.
                response.close();
            } catch (IOException e) {
                this.logger.error("The CloseableHttpResponse close fail.", e);
            }
        }

    }

    /**
     * Only 2xx statuses succeed; the body is then read as a string, checked to be empty, or saved
     * to a file according to the classified type, and everything is wrapped in an HttpResponseDTO
     * set as the model.
     */
    private ServiceResponse handleResponse(String gearName, HttpForm form, HttpResponseContentType contentType, CloseableHttpResponse response) {
        ServiceResponse serviceResponse = new ServiceResponse();
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            serviceResponse.setResponseCode(ResponseCode.SUCCESS.getValue());
            serviceResponse.setResponseMsg(ResponseCode.SUCCESS.name());
            HttpResponseDTO responseDTO = new HttpResponseDTO();
            responseDTO.setStatusCode(status);
            responseDTO.setContentType(contentType);
            // Header names map to single values, so when a header repeats, the last value wins.
            Map<String, String> allHeaders = new ConcurrentHashMap<String, String>();
            for (Header header : response.getAllHeaders()) {
                allHeaders.put(header.getName(), header.getValue());
            }
            responseDTO.setAllHeaders(allHeaders);
            HttpEntity entity = response.getEntity();
            if (contentType.getContentType().equals(HttpResponseContentType.IS_STRING)) {
                ServiceResponse failServiceResponse = null;
                try {
                    // EntityUtils uses UTF-8 only when the entity declares no charset of its own;
                    // a missing entity gives null content.
                    String returnvalue = entity != null ? EntityUtils.toString(entity, DEFAULT_CHARSET) : null;
                    responseDTO.setContent_String(returnvalue);
                } catch (Exception e) {
                    failServiceResponse = this.getFailServiceResponse("Get response content fail.", e);
                } finally {
                    try {
                        EntityUtils.consume(entity);
                    } catch (IOException e) {
                        failServiceResponse = this.getFailServiceResponse("Close http response entity fail.", e);
                    }
                }
                if (failServiceResponse != null) {
                    return failServiceResponse;
                }
            } else if (contentType.getContentType().equals(HttpResponseContentType.IS_EMPTY)) {
                // An empty type must come with a zero-length body; an unknown length of -1 also
                // fails here.
                if (entity.getContentLength() != 0l) {
                    String msg = String.format("Not set content type, but the content length is not 0. Length is : %d", entity.getContentLength());
                    return this.getFailServiceResponse(msg, new ClientProtocolException(msg));
                }
            } else {
                // Attachments and other file types are written to disk; the content length must be
                // known and no larger than the configured max, so a reply of unknown length -1 is
                // refused.
                long fileSize = entity.getContentLength();
                String fileName = contentType.getFileName();
                if (fileSize < 0 || fileSize > this.httpClientConfigAttrs.getMaxFileSize()) {
                    String msg = String.format("%s: File<%s> size must be more than 0 and less than <%s>, but the content length is <%d>.", ResponseCode.FAIL.name(), fileName,
                            this.httpClientConfigAttrs.getMaxFileSize(), fileSize);
                    return this.getFailServiceResponse(msg, null);
                }
                String downloadedFileStoreDir = form.getDownloadedFileStoreDir();
                // With no directory on the form, the gear's temp directory is used, so the gear
                // must be registered under gearName.
                if (!StringUtils.hasText(downloadedFileStoreDir)) {
                    downloadedFileStoreDir = GearRegistry.getGearByName(gearName).getGearDirectory().getTempDirectory().toString();
                }
                // A trailing slash is dropped so the join below yields a single separator;
                // "/tmp/dl/" and "a.bin" give "/tmp/dl/a.bin".
                if (downloadedFileStoreDir.endsWith("/")) {
                    downloadedFileStoreDir = downloadedFileStoreDir.substring(0, downloadedFileStoreDir.length() - 1);
                }
                // only the name part of the file name, so that the file stays inside the download directory
                String filePath = String.format("%s/%s", downloadedFileStoreDir, new File(fileName).getName());
                InputStream in = null;
                try {
                    in = entity.getContent();
                } catch (Exception e) {
                    return this.getFailServiceResponse("Get inputstream from http response entity fail.", e);
                }
                File file = new File(filePath);
                // Copies the body in 1024-byte chunks; try-with-resources closes the output file
                // on every path, and an existing file at the path is overwritten.
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    int read = -1;
                    byte[] buffer = new byte[HTTPCLIENT_FILE_DOWNLOAD_BUFFERSIZE];
                    while ((read = in.read(buffer)) != -1) {
                        fout.write(buffer, 0, read);
                    }
                    fout.flush();
                } catch (Exception e) {
                    String msg = String.format("Write the file to path<%s> fail.", filePath);
                    return this.getFailServiceResponse(msg, e);
                } finally {
                    // The input stream is closed and the entity drained even after a write
                    // failure, freeing the connection.
                    try {
                        in.close();
                        EntityUtils.consume(entity);
                    } catch (IOException e) {
                        this.logger.error("Close inputstream fail.", e);
                    }
                }
                // The file is attached only after a complete write, since every failure above
                // returns early.
                responseDTO.setContent_File(file);
            }
            serviceResponse.setModel(responseDTO);
            return serviceResponse;
        } else {
            String msg = String.format("Unexpected response status <%d>.", status);
            return this.getFailServiceResponse(msg, new ClientProtocolException(msg));
        }
    }

    /**
     * Maps a Content-Type value to a response kind: text-like types become strings, octet-stream
     * needs a Content-Disposition filename, values starting with "empty" mean no body, and
     * anything else is a file named after the last URL segment.
     */
    private HttpResponseContentType checkContentType(String content_type, CloseableHttpResponse response, String requesturl) throws LOException {
        if (content_type == null || content_type.isEmpty()) {
            String msg = String.format("Response Header<%s> is empty", HEADER_CONTENT_TYPE);
            throw new LOException(msg);
        }
        // Lower-cased so matching ignores case; only prefixes are compared, so parameters such as
        // charset do not affect the result.
        content_type = content_type.toLowerCase();
        // Multipart and message types are refused outright.
        if (content_type.startsWith("multipart") || content_type.startsWith("message")) {
            String msg = String.format("Response Header<%s> value<%s> is not supported", HEADER_CONTENT_TYPE, content_type);
            throw new LOException(msg);
        } else if (content_type.startsWith("text") || content_type.startsWith("application/json") || content_type.startsWith("application/jsonp") || content_type.startsWith("application/xml")) {
            return new HttpResponseContentType(HttpResponseContentType.IS_STRING);
        } else if (content_type.startsWith("application/octet-stream")) {
            Header disposition = response.getFirstHeader(HEADER_CONTENT_DISPOSITION);
            // The header must parse into exactly one element carrying a filename parameter;
            // attachment; filename="r.csv" gives an attachment named r.csv.
            HeaderElement[] values = disposition.getElements();
            String filename = null;
            if (values.length == 1) {
                NameValuePair param = values[0].getParameterByName("filename");
                if (param != null) {
                    try {
                        filename = new String(param.getValue().toString().getBytes(DEFAULT_CHARSET), DEFAULT_CHARSET);
                    } catch (Exception e) {
                        String msg = String.format("Response Header<%s>, the attachement file name <%s> is not encoded by UTF-8", HEADER_CONTENT_DISPOSITION, param.getValue());
                        throw new LOException(msg, e);
                    }
                    return new HttpResponseContentType(HttpResponseContentType.IS_ATTACHEMENT, filename);
                }
                String msg = String.format("Response Header<%s>, the attachement file name does not exsit", HEADER_CONTENT_DISPOSITION);
                throw new LOException(msg);
            }
            String msg = String.format("Response Header<%s> value is <%s>, illegal", HEADER_CONTENT_DISPOSITION, disposition.getValue());
            throw new LOException(msg);
        } else if (content_type.startsWith("empty")) {
            return new HttpResponseContentType(HttpResponseContentType.IS_EMPTY);
        } else {
            if (requesturl == null || requesturl.isEmpty()) {
                String msg = "Request url is empty";
                throw new LOException(msg);
            }
            String filename = requesturl.substring(requesturl.lastIndexOf("/") + 1);
            return new HttpResponseContentType(HttpResponseContentType.IS_FILE, filename);
        }
    }

    @Override
    public Protocol getProtocol() {
        return Protocol.HTTP;
    }

    /**
     * Builds the effective HTTP client settings: the bundled default template is rendered with the
     * local host address as instanceIp, parsed, then combined with the box-specific properties
     * file. For box "order" that file is the BOX group value followed by
     * "/order.httpclient.properties".
     */
    private void initHttpClientCfg() throws LOException {

        Map<Object, Object> model = new HashMap<Object, Object>();
        model.put("instanceIp", LONetUtil.getLocalHost());
        String defaultHttpClientConfigValue = ConfigHelper.getClassPathConfigValue(CLASSPATH_PREFIX, DEFAULT_HTTPCLIENT_CONFIG_FILE);
        String defaultHttpClientConfig = FreemarkerUtil.getString(DEFAULT_HTTPCLIENT_CONFIG_FILE, defaultHttpClientConfigValue, model);
        Properties httpClientConfig = PropertiesUtil.toProperties(defaultHttpClientConfig);
        String boxHttpClientConfigFile = ConfigGroup.BOX.getValue() + "/" + this.boxName + ".httpclient.properties";
        String customHttpClientConfig = ConfigHelper.getConfigValue(boxHttpClientConfigFile);
        PropertiesUtil.toProperties(httpClientConfig, customHttpClientConfig);
        this.httpClientConfigAttrs = new HttpClientConfigAttrs(httpClientConfig);
        // Logs the resolved attributes as JSON on the lifecycle logger.
        this.getLifecycleLogger().info("HttpClient config attrs: #{}#.", LOJsonUtil.objectToJsonString(this.httpClientConfigAttrs));

    }

    /**
     * Builds the pooled client from httpClientConfigAttrs: socket factories for http and https, a
     * resolver that can pin hosts to configured addresses, pool limits and socket settings, and
     * the default request config reused by excuteHttpRequest.
     */
    private void initHttpClient() {
        // connection management
        SSLContext sslcontext = SSLContexts.createSystemDefault();
        SSLConnectionSocketFactory sslsf = null;
        // When hostname verification is turned off in config, HttpClientAllowAllHostNameVerifier
        // replaces the library's default verifier for https.
        if (this.httpClientConfigAttrs.isVerifyHostnameOrNot()) {
            sslsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } else {
            sslsf = new SSLConnectionSocketFactory(sslcontext, new HttpClientAllowAllHostNameVerifier());
        }
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE).register("https", sslsf).build();
        // The resolver reads the config on every lookup, so a host present in the custom DNS map
        // resolves to that single IPv4 address and every other host goes to the system resolver.
        DnsResolver dnsResolver = new SystemDefaultDnsResolver() {
            @Override
            public InetAddress[] resolve(final String host) throws UnknownHostException {
                if (HttpServiceClient.this.httpClientConfigAttrs.isCustomDNSResolveOrNot()) {
                    String targetIP = HttpServiceClient.this.httpClientConfigAttrs.getCustomDNS().get(host);
                    if (targetIP != null) {
                        String[] octets = targetIP.split("\\.");
                        // octets above 127 wrap into the signed byte range
                        byte first = (byte) Integer.parseInt(octets[0]);
                        byte second = (byte) Integer.parseInt(octets[1]);
                        byte third = (byte) Integer.parseInt(octets[2]);
                        byte fourth = (byte) Integer.parseInt(octets[3]);
                        return new InetAddress[] { InetAddress.getByAddress(new byte[] { first, second, third, fourth }) };
                    } else {
                        return super.resolve(host);
                    }
                } else {
                    return super.resolve(host);
                }
            }
        };
        this.connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry, dnsResolver);
        // Socket-level defaults for every pooled connection: Nagle setting, linger and read
        // timeout.
        SocketConfig socketConfig = SocketConfig.custom().setTcpNoDelay(this.httpClientConfigAttrs.isTcpNoDelay()).setSoLinger(this.httpClientConfigAttrs.getSoLinger())
                .setSoTimeout(this.httpClientConfigAttrs.getConnectionSocketTimeout()).build();
        this.connManager.setDefaultSocketConfig(socketConfig);
        // Pooled connections idle longer than this many milliseconds are checked before reuse.
        this.connManager.setValidateAfterInactivity(this.httpClientConfigAttrs.getValidateAfterInactivity());
        MessageConstraints messageConstraints = MessageConstraints.custom().setMaxHeaderCount(this.httpClientConfigAttrs.getMaxHeaderCount())
                .setMaxLineLength(this.httpClientConfigAttrs.getMaxLineLength()).build();
        // Malformed or unmappable bytes are ignored rather than failing the connection, and text
        // is decoded with the configured charset.
        ConnectionConfig connectionConfig = ConnectionConfig.custom().setMalformedInputAction(CodingErrorAction.IGNORE).setUnmappableInputAction(CodingErrorAction.IGNORE)
                .setCharset(Charset.forName(this.httpClientConfigAttrs.getCharset())).setMessageConstraints(messageConstraints).setBufferSize(this.httpClientConfigAttrs.getBufferSize())
                .build();
        this.connManager.setDefaultConnectionConfig(connectionConfig);
        // The pool never leases more than the total limit overall or the per-route limit to one
        // route; with 200 and 20, one host gets at most 20 connections at once.
        this.connManager.setMaxTotal(this.httpClientConfigAttrs.getMaxTotal());
        this.connManager.setDefaultMaxPerRoute(this.httpClientConfigAttrs.getMaxPerRoute());

        // create an HttpClient with the given context
        CookieStore cookieStore = new BasicCookieStore();
        // Kept in a field so per-call timeouts can copy it; cookies go to one store shared by all
        // requests made through this client.
        this.defaultRequestConfig = RequestConfig.custom().setCookieSpec("default").setExpectContinueEnabled(this.httpClientConfigAttrs.isExpectContinueEnabled())
                .setSocketTimeout(this.httpClientConfigAttrs.getSocketTimeout()).setConnectTimeout(this.httpClientConfigAttrs.getConnectTimeout())
                .setConnectionRequestTimeout(this.httpClientConfigAttrs.getConnectionRequestTimeout()).build();
        // Idle connections are evicted after the configured number of milliseconds.
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(this.connManager)
                .evictIdleConnections(this.httpClientConfigAttrs.getEvictIdleConnections(), TimeUnit.MILLISECONDS).setDefaultCookieStore(cookieStore)
                .setDefaultRequestConfig(this.defaultRequestConfig);
        if (this.httpClientConfigAttrs.isEvictExpiredConnections()) {
            httpClientBuilder.evictExpiredConnections();
        }
        if (this.httpClientConfigAttrs.isEnableProxy()) {
            // When enabled, every request goes through the configured proxy host and port.
            httpClientBuilder.setProxy(new HttpHost(this.httpClientConfigAttrs.getProxyIP(), this.httpClientConfigAttrs.getProxyPort()));
        }
        this.httpclient = httpClientBuilder.build();
        this.logger.info("Http Client init completed!");
    }

    public PoolStats getConnManagerStats() {
        // Live pool totals; connManager is null before start and after stop, so this is only
        // meaningful while the client runs.
        return this.connManager.getTotalStats();
    }

    /**
     * Carries the captured call data to an executor thread for async and oneway sends.
     */
    private class HttpAsyncTask implements Callable<ServiceResponse> {
        private Properties serviceConfig;
        private ServiceRequest request;
        private String gearName;
        private String callerName;
        private String calleeName;
        private List<String> ndc;

        public HttpAsyncTask(String gearName, Properties serviceConfig, ServiceRequest request, String callerName, String calleeName, List<String> ndc) {
            this.gearName = gearName;
            this.serviceConfig = serviceConfig;
            this.request = request;
            this.callerName = callerName;
            this.calleeName = calleeName;
            this.ndc = ndc;
        }

        @Override
        public ServiceResponse call() throws Exception {
            // Restores the caller's NDC on the worker thread before the shared sync path runs, so
            // its logs and request id match the submitting call.
            NDC.copy(this.ndc);
            return HttpServiceClient.this._sendRequest(this.gearName, this.callerName, this.calleeName, this.serviceConfig, this.request, this.ndc);
        }

    }

}
