/*
 * Holds what is known about one service method exposed from a Spring bean: the bean, its reflected
 * method, the LOS, LOSFilters and HttpFilters annotations, and per-service filter lists. A
 * constructor captures these, and then init() must run to build the parameter and result metadata
 * and the losConfig Properties, which markServiceCanBeAccess and LOSMetadataCenter read later.
 * refreshSpecificLOSFilters takes the bean names listed in the filter annotations, looks them up
 * in the application context, and turns them into custom and exclude lists, each sorted by
 * getOrder. Setters let other code replace those lists.
 */
package cn.talreren.service;

import cn.talreren.common.util.CommonUtils;
import cn.talreren.exception.LOException;
import cn.talreren.protocol.Protocol;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;

public class LOSMetadata {
    private ApplicationContext gearApplicationContext;//物理器applicationContext
    private Object bean;//spring容器中bean
    private String losName;//LOS名称
    private String beanName;//spring bean名称
    private Class<?> beanClass;//bean的Class
    private Method beanMethod;//bean执行函数

    private LOSMethodParameterMetadata paramInfo;//参数元数据
    private LOSMethodResultMetadata resultInfo;//结果元数据
    /**
     * Source of the name, protocols, access flags and properties that initLOSConfig copies into
     * losConfig, so it must be non-null before init() runs.
     */
    private LOS losAnnotation;
    /**
     * Null when the method carries no LOSFilters; refreshSpecificLOSFilters then leaves the LOS
     * custom and exclude lists as they are.
     */
    private LOSFilters losFilters;
    private HttpFilters httpFilters;
    /**
     * Built by init() and holding non-String values (a List of Protocol, Booleans, a Map) under
     * the LOS key constants, so read it with get, because Properties.getProperty returns null for
     * non-String values.
     */
    private Properties losConfig;

    private List<InboundServiceFilter> inboundServiceFilters = new ArrayList<InboundServiceFilter>();
    private List<OutboundServiceFilter> outboundServiceFilters = new ArrayList<OutboundServiceFilter>();
    private List<ServiceExceptionHandler> exceptionHandlers = new ArrayList<ServiceExceptionHandler>();
    private List<HttpInboundServiceFilter> httpInboundServiceFilters = new ArrayList<>();
    private List<HttpOutboundServiceFilter> httpOutboundServiceFilters = new ArrayList<>();

    /**
     * Per-service lists that start empty and are replaced wholesale whenever
     * refreshSpecificLOSFilters finds names in the matching annotation array.
     */
    private List<InboundServiceFilter> customInboundServiceFilters = new ArrayList<InboundServiceFilter>();
    private List<InboundServiceFilter> excludeInboundServiceFilters = new ArrayList<InboundServiceFilter>();
    private List<OutboundServiceFilter> customOutboundServiceFilters = new ArrayList<OutboundServiceFilter>();
    private List<OutboundServiceFilter> excludeOutboundServiceFilters = new ArrayList<OutboundServiceFilter>();
    private List<ServiceExceptionHandler> customExceptionHandlers = new ArrayList<ServiceExceptionHandler>();
    private List<ServiceExceptionHandler> excludeExceptionHandlers = new ArrayList<ServiceExceptionHandler>();

    private List<HttpInboundServiceFilter> customHttpInboundServiceFilters = new ArrayList<>();
    private List<HttpInboundServiceFilter> excludeHttpInboundServiceFilters = new ArrayList<>();
    private List<HttpOutboundServiceFilter> customHttpOutboundServiceFilters = new ArrayList<>();
    private List<HttpOutboundServiceFilter> excludeHttpOutboundServiceFilters = new ArrayList<>();

    /**
     * Reads LOS, LOSFilters and HttpFilters from annotations present on beanMethod itself; any
     * absent annotation leaves its field null.
     */
    public LOSMetadata(ApplicationContext applicationContext, Object bean, Class<?> beanClass, String beanName, Method beanMethod, String losName) {
        this.gearApplicationContext = applicationContext;
        this.bean = bean;
        this.beanClass = beanClass;
        this.beanName = beanName;
        this.beanMethod = beanMethod;
        this.losName = losName;
        this.losAnnotation = beanMethod.getAnnotation(LOS.class);
        this.losFilters = beanMethod.getAnnotation(LOSFilters.class);
        this.httpFilters = beanMethod.getAnnotation(HttpFilters.class);
    }

    /**
     * Same as the constructor above, but the LOS comes from the caller instead of the method,
     * while both filter annotations are still read from beanMethod.
     */
    public LOSMetadata(ApplicationContext applicationContext, Object bean, Class<?> beanClass, String beanName, Method beanMethod, String losName, LOS los) {
        this.gearApplicationContext = applicationContext;
        this.bean = bean;
        this.beanClass = beanClass;
        this.beanName = beanName;
        this.beanMethod = beanMethod;
        this.losName = losName;
        this.losAnnotation = los;
        this.losFilters = beanMethod.getAnnotation(LOSFilters.class);
        this.httpFilters = beanMethod.getAnnotation(HttpFilters.class);
    }

    /**
     * Takes all three annotations from the caller, so the annotations on beanMethod are never
     * consulted.
     */
    public LOSMetadata(ApplicationContext applicationContext, Object bean, Class<?> beanClass, String beanName, Method beanMethod, String losName, LOS los, LOSFilters losFilters, HttpFilters httpFilters) {
        this.gearApplicationContext = applicationContext;
        this.bean = bean;
        this.beanClass = beanClass;
        this.beanName = beanName;
        this.beanMethod = beanMethod;
        this.losName = losName;
        this.losAnnotation = los;
        this.losFilters = losFilters;
        this.httpFilters = httpFilters;
    }

    /**
     * Must run before losConfig, paramInfo or resultInfo are read; an LOException from the
     * parameter check stops it before the result and config are built.
     */
    public void init() throws LOException {
        initParamaters();
        initResult();
        initLOSConfig();
    }

    // 提供验证框架检查使用的param Fields信息
    private void initParamaters() throws LOException {
        // A method with no parameters leaves paramInfo null, so callers of getParamInfo() must
        // handle null.
        Class<?>[] paramTypes = beanMethod.getParameterTypes();
        if (paramTypes == null || paramTypes.length == 0) {
            return;
        }
        // Example: handle(A a, B b) gives length 2 and is rejected; only zero or one parameter is
        // accepted.
        if (paramTypes.length > 1) {
            throw new LOException("The LOS method can only have one parameter");
        }

        // Index 0 is the single parameter; its @Valid flag and field readers are worked out inside
        // LOSMethodParameterMetadata.
        paramInfo = new LOSMethodParameterMetadata(new MethodParameter(beanMethod, 0));
    }

    // 记载结果类型
    private void initResult() {
        Class<?> returnType = beanMethod.getReturnType();
        // Both void.class (a void method) and Void.class leave resultInfo null, meaning there is
        // no result type to record.
        if (returnType == null || returnType.equals(Void.class) || returnType.equals(void.class)) {
            return;
        }
        resultInfo = new LOSMethodResultMetadata(returnType);
    }

    // 对LOS生成配置
    private void initLOSConfig() {
        Properties tempProperties = new Properties();
        tempProperties.put(LOS.NAME, losAnnotation.name());
        Protocol[] enableProtocols = losAnnotation.enableProtocols();
        // Duplicates in the annotation's protocol array are dropped before storing;
        // LOSMetadataCenter later tests a requested protocol for membership in this list.
        List<Protocol> enableList = CommonUtils.removeDuplicated(enableProtocols);
        tempProperties.put(LOS.ENABLE_PROTOCOLS, enableList);
        tempProperties.put(LOS.CAN_BE_ACCESS, losAnnotation.canBeAccess());
        tempProperties.put(LOS.CAN_BE_INVOKE_BY_JMX, losAnnotation.canBeInvokeByJMX());

        String propertiesText = losAnnotation.properties();
        // The annotation's free-text properties string is parsed into a map by CommonUtils, and
        // that map is what gets stored.
        Map<String, String> properties = CommonUtils.fromStringToMap(propertiesText);
        tempProperties.put(LOS.PROPERTIES, properties);

        // Built in a local Properties and assigned only at the end, so an exception partway leaves
        // the previous losConfig (null on the first run) in place.
        this.losConfig = tempProperties;
    }

    //标记LOS是否可访问
    public void markServiceCanBeAccess(boolean bool) {
        // Requires init() to have run, since losConfig is null until then; it changes the shared
        // Properties in place, so anyone already holding getLosConfig() sees the new flag.
        losConfig.put(LOS.CAN_BE_ACCESS, bool);
    }

    //刷新LOS专有过滤器
    public void refreshSpecificLOSFilters() {
        // Each annotation is resolved independently; a missing annotation skips its half and keeps
        // those lists unchanged.
        if(losFilters!=null) {
            resolveFilterInLosFilters();
        }
        if(httpFilters!=null) {
            resolveFilterInHttpFilters();
        }
    }

    private void resolveFilterInLosFilters() {
        String[] customList = losFilters.customList();
        String[] excludeList = losFilters.excludeList();

        // All beans of each type are fetched once, keyed by bean name, and reused for both the
        // custom and the exclude names.
        Map<String,InboundServiceFilter> inboundFilters = gearApplicationContext.getBeansOfType(InboundServiceFilter.class);
        Map<String,OutboundServiceFilter> outboundFilters = gearApplicationContext.getBeansOfType(OutboundServiceFilter.class);
        Map<String,ServiceExceptionHandler> exceptionHandlers = gearApplicationContext.getBeansOfType(ServiceExceptionHandler.class);

        // An empty or absent array leaves the matching lists as they were rather than clearing
        // them.
        if(customList!=null && customList.length>0) {
            List<String> customNames = Lists.newArrayList(customList);
            CommonUtils.removeDuplicated(customNames);
            // Throws IllegalArgumentException if any listed name has no bean; if this happens for
            // the exclude names, the custom lists have already been replaced by then.
            checkBeansExisted(customNames);
            // The same name list is matched against each type, so an entry lands only in the lists
            // whose type its bean has; a bean that is only an InboundServiceFilter appears only in
            // customInboundServiceFilters.
            this.customInboundServiceFilters = resolveOneList(inboundFilters,customNames);
            this.customOutboundServiceFilters = resolveOneList(outboundFilters,customNames);
            this.customExceptionHandlers = resolveOneList(exceptionHandlers,customNames);
        }
        if(excludeList!=null && excludeList.length>0) {
            List<String> excludeNames = Lists.newArrayList(excludeList);
            CommonUtils.removeDuplicated(excludeNames);
            checkBeansExisted(excludeNames);
            this.excludeInboundServiceFilters = resolveOneList(inboundFilters,excludeNames);
            this.excludeOutboundServiceFilters = resolveOneList(outboundFilters,excludeNames);
            this.excludeExceptionHandlers = resolveOneList(exceptionHandlers,excludeNames);
        }
    }

    /**
     * Checks every name before failing, so the message lists all missing beans; for example,
     * missing a and b gives "No bean named 'a' is defined;No bean named 'b' is defined;".
     */
    private void checkBeansExisted(List<String> beanNames) {
        if(beanNames==null || beanNames.isEmpty()) {
            return;
        }
        List<String> notExisteds =new ArrayList<String>();
        for(String beanName : beanNames) {
            if(gearApplicationContext.containsBean(beanName)==false) {
                notExisteds.add(beanName);
            }
        }
        if(notExisteds.size()>0) {
            String format = "No bean named '%s' is defined";
            StringBuilder builder = new StringBuilder();
            for(String e : notExisteds) {
                String msg = String.format(format, e);
                builder.append(msg).append(";");
            }
            throw new  IllegalArgumentException(builder.toString());
        }
    }

    /**
     * Same steps as resolveFilterInLosFilters, for the two HTTP filter types; there is no
     * exception-handler list on this side.
     */
    private void resolveFilterInHttpFilters() {
        String[] customList = httpFilters.customList();
        String[] excludeList = httpFilters.excludeList();

        Map<String, HttpInboundServiceFilter> httpInboundFilters = gearApplicationContext.getBeansOfType(HttpInboundServiceFilter.class);
        Map<String,HttpOutboundServiceFilter> httpOutboundFilters = gearApplicationContext.getBeansOfType(HttpOutboundServiceFilter.class);

        if(customList!=null && customList.length>0) {
            List<String> customNames = Lists.newArrayList(customList);
            CommonUtils.removeDuplicated(customNames);
            checkBeansExisted(customNames);
            this.customHttpInboundServiceFilters = resolveOneList(httpInboundFilters,customNames);
            this.customHttpOutboundServiceFilters = resolveOneList(httpOutboundFilters,customNames);
        }
        if(excludeList!=null && excludeList.length>0) {
            List<String> excludeNames = Lists.newArrayList(excludeList);
            CommonUtils.removeDuplicated(excludeNames);
            checkBeansExisted(excludeNames);
            this.excludeHttpInboundServiceFilters = resolveOneList(httpInboundFilters,excludeNames);
            this.excludeHttpOutboundServiceFilters = resolveOneList(httpOutboundFilters,excludeNames);
        }
    }

    /**
     * Keeps only names present in allBeans, that is beans of type T, in configured order, then
     * sorts them ascending by getOrder. Collections.sort is stable, so equal orders keep
     * annotation order. Example: names [b, a] with b at order 5 and a at order 1 give [a, b]. A
     * name whose bean is of another type is skipped without error.
     */
    private <T extends Order> List<T> resolveOneList(Map<String,T> allBeans,List<String> configedBeanNames) {
        List<T> resolved = new ArrayList<T>();
        for(String configed : configedBeanNames) {
            if(allBeans.containsKey(configed)) {
                resolved.add(allBeans.get(configed));
            }
        }

        if(resolved!=null) {
            Comparator<? super T> comparator = new OrderComparator();
            Collections.sort(resolved,comparator);
        }
        return resolved;
    }

    //-----------------------   getter   ------------------------------
    public Object getBean() {
        return bean;
    }

    public String getLosName() {
        return losName;
    }

    public LOSMethodParameterMetadata getParamInfo() {
        // Null when the method takes no parameter or before init().
        return paramInfo;
    }

    public LOSMethodResultMetadata getResultInfo() {
        // Null for void methods or before init().
        return resultInfo;
    }

    public Method getBeanMethod() {
        return beanMethod;
    }

    public String getBeanName() {
        return beanName;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public Properties getLosConfig() {
        // Returns the live Properties, not a copy, and is null before init().
        return losConfig;
    }

    public LOS getLosAnnotation() {
        return losAnnotation;
    }

    public LOSFilters getLosFilters() {
        return losFilters;
    }

    public HttpFilters getHttpFilters() {
        return httpFilters;
    }

    public List<InboundServiceFilter> getInboundServiceFilters() {
        return inboundServiceFilters;
    }

    public List<OutboundServiceFilter> getOutboundServiceFilters() {
        return outboundServiceFilters;
    }

    public List<ServiceExceptionHandler> getExceptionHandlers() {
        return exceptionHandlers;
    }

    public List<HttpInboundServiceFilter> getHttpInboundServiceFilters() {
        return httpInboundServiceFilters;
    }

    public List<HttpOutboundServiceFilter> getHttpOutboundServiceFilters() {
        return httpOutboundServiceFilters;
    }

    /** ----------------------  专有Filter --------------------*/

    public List<InboundServiceFilter> getCustomInboundServiceFilters() {
        return customInboundServiceFilters;
    }

    public List<InboundServiceFilter> getExcludeInboundServiceFilters() {
        return excludeInboundServiceFilters;
    }

    public List<OutboundServiceFilter> getCustomOutboundServiceFilters() {
        return customOutboundServiceFilters;
    }

    public List<OutboundServiceFilter> getExcludeOutboundServiceFilters() {
        return excludeOutboundServiceFilters;
    }

    public List<ServiceExceptionHandler> getCustomExceptionHandlers() {
        return customExceptionHandlers;
    }

    public List<ServiceExceptionHandler> getExcludeExceptionHandlers() {
        return excludeExceptionHandlers;
    }

    public List<HttpInboundServiceFilter> getCustomHttpInboundServiceFilters() {
        return customHttpInboundServiceFilters;
    }

    public List<HttpInboundServiceFilter> getExcludeHttpInboundServiceFilters() {
        return excludeHttpInboundServiceFilters;
    }

    public List<HttpOutboundServiceFilter> getCustomHttpOutboundServiceFilters() {
        return customHttpOutboundServiceFilters;
    }

    public List<HttpOutboundServiceFilter> getExcludeHttpOutboundServiceFilters() {
        return excludeHttpOutboundServiceFilters;
    }

    //-----------------------   setter   ------------------------------

    public void setCustomInboundServiceFilters(List<InboundServiceFilter> customInboundServiceFilters) {
        // Stores the given reference as is; a later refreshSpecificLOSFilters with names in the
        // annotation overwrites it.
        this.customInboundServiceFilters = customInboundServiceFilters;
    }

    public void setExcludeInboundServiceFilters(List<InboundServiceFilter> excludeInboundServiceFilters) {
        this.excludeInboundServiceFilters = excludeInboundServiceFilters;
    }

    public void setCustomOutboundServiceFilters(List<OutboundServiceFilter> customOutboundServiceFilters) {
        this.customOutboundServiceFilters = customOutboundServiceFilters;
    }

    public void setExcludeOutboundServiceFilters(List<OutboundServiceFilter> excludeOutboundServiceFilters) {
        this.excludeOutboundServiceFilters = excludeOutboundServiceFilters;
    }

    public void setCustomExceptionHandlers(List<ServiceExceptionHandler> customExceptionHandlers) {
        this.customExceptionHandlers = customExceptionHandlers;
    }

    public void setExcludeExceptionHandlers(List<ServiceExceptionHandler> excludeExceptionHandlers) {
        this.excludeExceptionHandlers = excludeExceptionHandlers;
    }

    public void setCustomHttpInboundServiceFilters(List<HttpInboundServiceFilter> customHttpInboundServiceFilters) {
        this.customHttpInboundServiceFilters = customHttpInboundServiceFilters;
    }

    public void setExcludeHttpInboundServiceFilters(List<HttpInboundServiceFilter> excludeHttpInboundServiceFilters) {
        this.excludeHttpInboundServiceFilters = excludeHttpInboundServiceFilters;
    }

    public void setCustomHttpOutboundServiceFilters(List<HttpOutboundServiceFilter> customHttpOutboundServiceFilters) {
        this.customHttpOutboundServiceFilters = customHttpOutboundServiceFilters;
    }

    public void setExcludeHttpOutboundServiceFilters(List<HttpOutboundServiceFilter> excludeHttpOutboundServiceFilters) {
        this.excludeHttpOutboundServiceFilters = excludeHttpOutboundServiceFilters;
    }

}
