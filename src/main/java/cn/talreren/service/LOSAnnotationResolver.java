/*
 * Validates every method of a Spring bean that carries the LOS annotation and registers it as a
 * callable service under its LOS name. Spring hands each bean to postProcessBeforeInitialization.
 * For each annotated method, the code checks the LOS annotation, then any LOSFilters or
 * HttpFilters settings. It then builds and initialises an LOSMetadata and registers it in
 * LOSMetadataCenter under the LOS name and gear name. Any failed check or step throws, which stops
 * the bean from being created. The application context and gear name come from
 * setApplicationContext and are shared by every bean processed.
 */
package cn.talreren.service;

import cn.talreren.common.util.CommonUtils;
import cn.talreren.dataobject.DataObject;
import cn.talreren.exception.LOException;
import cn.talreren.protocol.Protocol;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.regex.Matcher;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 资源端（提供服务，被调用方）LOS<方法级别>注解资源解析器
 */
public class LOSAnnotationResolver implements BeanPostProcessor, ApplicationContextAware {
    
    /**
     * Display name of the owning application context, used as the gear name when registering each
     * LOS method.
     */
    private String                 gearName;
    
    /**
     * Passed into every LOSMetadata built here.
     */
    private ApplicationContext     gearApplicationContext;
    
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {

        // DataObject beans are returned untouched and are never scanned for LOS methods.
        if (bean instanceof DataObject) {
            return bean;
        }
        
        // Scans the target class rather than a proxy's class; getDeclaredMethods returns only
        // methods declared on that class, so annotated methods inherited from a superclass are not
        // found.
        Class<?> beanClass = AopUtils.getTargetClass(bean);
        Method[] beanMethods = beanClass.getDeclaredMethods();
        
        for (Method beanMethod : beanMethods) {
            
            if (!beanMethod.isAnnotationPresent(LOS.class)) {
                continue;
            }
            
            //校验LOS注解
            checkLOS(bean, beanName, beanMethod);
            
            // checkLOS has already thrown for a bad annotation, so the name read here has passed
            // the name pattern and the method is public.
            LOS losAnnotation = beanMethod.getAnnotation(LOS.class);
            
            String losName = losAnnotation.name();
            String methodName = beanMethod.getName();
            
            // Filter settings are checked before any metadata is built, so a bad filter setup
            // throws IllegalArgumentException before this method is registered.
            if (beanMethod.isAnnotationPresent(LOSFilters.class)) {
                LOSFilters losFilters = beanMethod.getAnnotation(LOSFilters.class);
                checkLOSFilters(beanName, methodName, losFilters);
            }
            
            if (beanMethod.isAnnotationPresent(HttpFilters.class)) {
                HttpFilters httpFilters = beanMethod.getAnnotation(HttpFilters.class);
                checkHttpFilters(beanName, methodName, httpFilters);
            }
            
            LOSMetadata losMetadata = new LOSMetadata(gearApplicationContext, bean, beanClass, beanName, beanMethod, losName);
            
            try {
                
                // init runs before registration, so LOSMetadataCenter only ever receives metadata
                // that initialised without an LOException.
                losMetadata.init();
                
            } catch (LOException exception) {
                
                String msg = String.format("Bean<%s> method<%s> LOS<%s> method definition illegal, casue: more than one parameters.", beanName, beanMethod.getName(), losName);
                throw new BeanDefinitionValidationException(msg, exception);
            }
            
            try {
                
                // Registration is keyed by the LOS name together with the gear name; an
                // LOException here is rethrown as BeanDefinitionValidationException, which fails
                // creation of this bean.
                LOSMetadataCenter.registLos(losName, gearName, losMetadata);
                
            } catch (LOException exception) {
                
                String msg = String.format("Bean<%s> method<%s> LOS<%s> annotation definition wrong, casue: duplicated servicename.", beanName, beanMethod.getName(), losName);
                throw new BeanDefinitionValidationException(msg, exception);
            }
        }
        
        // Returns the same instance; this processor never wraps or replaces beans.
        return bean;
    }
    
    /**
     * Checks run in order: name present, name pattern, at least one protocol, bean not a JDK
     * dynamic proxy, method public; the first failure throws BeanDefinitionValidationException.
     */
    private void checkLOS(Object bean, String beanName, Method beanMethod) {
        
        LOS losAnnotation = beanMethod.getAnnotation(LOS.class);
        String losName = losAnnotation.name();
        String methodName = beanMethod.getName();
        
        //LOS的name必须设置
        if (losName == null) {
            
            String msg = String.format("Bean<%s> method<%s> LOS<%s> annotation definition wrong, casue: name required.", beanName, methodName, losName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        //LOS的name只能包含安全字符
        Matcher matcher = ServiceConstant.PATTERN_LOS_NAME.matcher(losName);
        // matches() requires the whole name to fit PATTERN_LOS_NAME, not just a prefix.
        if (!matcher.matches()) {
            
            String msg = String.format("Bean<%s> method<%s> LOS<%s> annotation definition wrong, casue: name must only contains "
                                       + "'word character[a-zA-Z_0-9], - , .'.",
                                       beanName, methodName, losName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        Protocol[] enableProtocols = losAnnotation.enableProtocols();
        // An empty enableProtocols array is rejected, so every registered method exposes at least
        // one protocol.
        if (enableProtocols == null || enableProtocols.length == 0) {
            
            String msg = String.format("Bean<%s> method<%s> LOS<%s> annotation definition wrong, casue: enableProtocols required.",
                                       beanName, methodName, losName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        //不支持JDK动态代理创建的Bean
        if (AopUtils.isJdkDynamicProxy(bean)) {
            
            // Reached when the bean is a JDK dynamic proxy; such a bean is refused even though its
            // annotated method passed the earlier checks.
            String msg = String.format("Bean<%s> created by JDK Dynamic Proxy.", beanName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        //判断被注解的方法是否public
        if ((beanMethod.getModifiers() & Modifier.PUBLIC) == 0) {
            
            // Reached when the PUBLIC bit is clear, so protected, package-private and private
            // methods are refused.
            String msg = String.format("Bean<%s>  method<%s> not be public.", beanName, methodName);
            throw new BeanDefinitionValidationException(msg);
        }
    }
    
    /**
     * LOSFilters可选属性校验
     * MergeMode=OVERRIDE，exclude必须为空
     * MergeMode=MERGE，custom和exclude不能有重复的元素
     * @param beanName
     * @param methodName
     * @param losFilters
     */
    private void checkLOSFilters(String beanName, String methodName, LOSFilters losFilters) {
        
        // LOSFilters and HttpFilters share the same three settings, so both are validated by the
        // same checkFilters.
        FilterMergeMode mergeMode = losFilters.mergeMode();
        String[] customList = losFilters.customList();
        String[] excludeList = losFilters.excludeList();
        
        checkFilters(beanName, methodName, mergeMode, customList, excludeList);
    }
    
    /**
     * HttpFilters可选属性校验
     * MergeMode=OVERRIDE，exclude必须为空
     * MergeMode=MERGE，custom和exclude不能有重复的元素
     * @param beanName
     * @param methodName
     * @param httpFilters
     */
    private void checkHttpFilters(String beanName, String methodName, HttpFilters httpFilters) {
        
        FilterMergeMode mergeMode = httpFilters.mergeMode();
        String[] customList = httpFilters.customList();
        String[] excludeList = httpFilters.excludeList();
        
        checkFilters(beanName, methodName, mergeMode, customList, excludeList);
        
    }
    
    /**
     * Validates one filter configuration. OVERRIDE rejects any exclude entry. MERGE rejects names
     * that appear in both lists; for example, custom {"A","B"} with exclude {"B"} gives the
     * intersection [B] and throws. Both reject with IllegalArgumentException.
     */
    private void checkFilters(String beanName, String methodName, FilterMergeMode mergeMode, String[] customList, String[] excludeList) {
        
        switch (mergeMode) {
            
            case OVERRIDE : {
                // With OVERRIDE, customList is left unchecked; only a non-empty excludeList fails.
                if (excludeList != null && excludeList.length > 0) {
                    String format = "Bean #%s# method #%s#: illegal filters definition, exclude must be empty when use OVERRIDE mode.";
                    String msg = String.format(format, beanName, methodName);
                    throw new IllegalArgumentException(msg);
                }
            }
                break;
            case MERGE : {
                // The overlap check runs only when both lists are non-null; with the annotation
                // defaults, both are empty arrays.
                if (customList != null && excludeList != null) {
                    List<String> intersection = CommonUtils.intersection(customList, excludeList);
                    if (intersection != null && intersection.size() > 0) {
                        String format = "Bean #%s# method #%s#: illegal filters definition, custom and exclude has the same elements #%s#, but use MERGE mode.";
                        String msg = String.format(format, beanName, methodName, intersection.toString());
                        throw new IllegalArgumentException(msg);
                    }
                }
            }
                break;
            // Any other merge mode passes without checks.
            default :
                break;
        }
    }
    
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // All work happens before initialization; nothing is done after it.
        return bean;
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        
        // Spring calls this when the processor itself is set up, before it processes other beans,
        // so the context and gear name are set before postProcessBeforeInitialization uses them.
        this.gearApplicationContext = applicationContext;
        this.gearName = gearApplicationContext.getDisplayName();
    }
}
