/*
 * Injects a client object into every bean field that carries the LOSClient annotation. For each
 * annotated field, postProcessBeforeInitialization checks the annotation and any
 * LOSClientInterceptors settings. It then makes the field accessible and sets it to a new
 * FacadeServiceClient. That client is built from the gear name, a caller name derived from gear,
 * bean and field names, and the field itself. Wiring happens before the bean's own init callbacks,
 * so those callbacks can already use the client. Any failure throws
 * BeanDefinitionValidationException, or IllegalArgumentException for bad interceptor lists.
 */
package cn.talreren.service;

import cn.talreren.common.util.CommonUtils;
import cn.talreren.dataobject.DataObject;
import cn.talreren.exception.LOException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.regex.Matcher;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ReflectionUtils;

/**
 * LOSClient注解解析
 */
public class LOSClientAnnotationResolver implements BeanPostProcessor, ApplicationContextAware {
    
    /**
     * Display name of the application context, set in setApplicationContext and used as the gear
     * name for every client built here.
     */
    private String gearName;
    
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        
        // DataObject beans are skipped, so their fields are never injected.
        if (bean instanceof DataObject) {
            return bean;
        }
        
        // Only fields declared directly on the target class are scanned; inherited annotated
        // fields are not injected.
        Class<?> beanClass = AopUtils.getTargetClass(bean);
        Field[] beanFields = beanClass.getDeclaredFields();
        
        for (Field beanField : beanFields) {
            
            if (!beanField.isAnnotationPresent(LOSClient.class)) {
                continue;
            }
            //check annotation
            checkLOSClient(beanName, beanField);
            
            // checkLOSClient has already rejected a blank or malformed callee name, a static field
            // and a wrong field type.
            LOSClient losClient = beanField.getAnnotation(LOSClient.class);
            String losClientName = losClient.calleename();
            
            //校验LOSClientInterceptors
            if (beanField.isAnnotationPresent(LOSClientInterceptors.class)) {
                
                // Interceptor lists are validated before injection, so a bad list throws before
                // the field is set.
                LOSClientInterceptors losClientInterceptors = beanField.getAnnotation(LOSClientInterceptors.class);
                checkLOSClientInterceptors(beanName, beanField.getName(), losClientInterceptors);
            }
            
            //白盒模式，设置字段可访问
            ReflectionUtils.makeAccessible(beanField);
            
            //wire LOS
            try {
                
                // makeAccessible above lets this set private fields; any exception from building
                // the client or setting the field is wrapped with the field and callee names plus
                // the cause's message.
                beanField.set(bean, getActionClient(beanName, beanField));
                
            } catch (Exception exception) {
                
                String msg = String.format("Bean<%s> field<%s> wire LOSClient<%s> fail, casue: %s.", beanName, beanField.getName(), losClientName, exception.getMessage());
                throw new BeanDefinitionValidationException(msg, exception);
            }
        }
        
        return bean;
    }
    
    /**
     * The caller name comes from FacadeServiceClient.getCallerName using gear, bean and field
     * name, so two fields of the same bean get different caller names.
     */
    private LOServiceClient getActionClient(String beanName, Field beanField) throws LOException {
        
        String beanFieldName = beanField.getName();
        String callerName = FacadeServiceClient.getCallerName(gearName, beanName, beanFieldName);
        
        return new FacadeServiceClient(gearName, callerName, beanField);
    }
    
    /**
     * The field type must be exactly LOServiceClient; a subtype or supertype declaration is
     * rejected because the comparison uses !=, not isAssignableFrom.
     */
    private void checkLOSClient(String beanName, Field beanField) {
        
        LOSClient losClient = beanField.getAnnotation(LOSClient.class);
        String calleeName = losClient.calleename();
        
        //校验calleename
        checkCalleeName(beanName, beanField, calleeName);
        
        //static不支持
        if (Modifier.isStatic(beanField.getModifiers())) {
            
            // Reached for static fields; injection only targets instance fields.
            String msg = String.format("Bean<%s> field<%s> LOSClient<%s> annotation defination wrong, casue: not supported on static fields.", beanName, beanField.getName(), calleeName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        if (beanField.getType() != LOServiceClient.class) {
            
            String msg = String.format("Bean<%s> field<%s> LOSClient<%s> annotation defination wrong, casue: field type must be %s.", beanName, beanField.getName(), calleeName, LOServiceClient.class.getName());
            throw new BeanDefinitionValidationException(msg);
        }
    }
    
    private void checkCalleeName(String beanName, Field beanField, String calleeName) {
        
        // Null, empty and whitespace-only names such as "  " are rejected before the pattern
        // check.
        if (calleeName == null || calleeName.trim().isEmpty()) {
            
            String msg = String.format("Bean<%s> field<%s> LOS<%s> annotation defination wrong, casue: calleename required.", beanName, beanField.getName(), calleeName);
            throw new BeanDefinitionValidationException(msg);
        }
        
        // The whole name must match PATTERN_LOSCLIENT_CALLEE_NAME; a partial match fails.
        Matcher matcher = ServiceConstant.PATTERN_LOSCLIENT_CALLEE_NAME.matcher(calleeName);
        if (!matcher.matches()) {
            
            String msg = String.format("Bean<%s> field<%s> LOS<%s> annotation defination wrong, casue: calleename cannot contain space.", beanName, beanField.getName(), calleeName);
            throw new BeanDefinitionValidationException(msg);
        }
    }
    
    /**
     * LOSClientInterceptors可选属性校验
     * MergeMode=OVERRIDE，exclude必须为空
     * MergeMode=MERGE，custom和exclude不能有重复的元素
     * @param beanName
     * @param beanFieldName
     * @param losClientInterceptors
     */
    private void checkLOSClientInterceptors(String beanName, String beanFieldName, LOSClientInterceptors losClientInterceptors) {
        
        FilterMergeMode mergeMode = losClientInterceptors.mergeMode();
        String[] customList = losClientInterceptors.customList();
        String[] excludeList = losClientInterceptors.excludeList();
        
        checkFilters(beanName, beanFieldName, mergeMode, customList, excludeList);
    }
    
    /**
     * Same rules as the method-level filter check: OVERRIDE throws on a non-empty excludeList, and
     * MERGE throws when the two lists share a name. For example, custom {"X"} with exclude {"X"}
     * throws and reports [X]. Other modes pass.
     */
    private void checkFilters(String beanName, String beanFieldName, FilterMergeMode mergeMode, String[] customList, String[] excludeList) {
        
        switch (mergeMode) {
            
            case OVERRIDE : {
                if (excludeList != null && excludeList.length > 0) {
                    String format = "Bean #%s# field #%s#: illegal filters definition, exclude must be empty when use OVERRIDE mode.";
                    String msg = String.format(format, beanName, beanFieldName);
                    throw new IllegalArgumentException(msg);
                }
            }
                break;
            case MERGE : {
                if (customList != null && excludeList != null) {
                    List<String> intersection = CommonUtils.intersection(customList, excludeList);
                    if (intersection != null && intersection.size() > 0) {
                        String format = "Bean #%s# field #%s#: illegal filters definition, custom and exclude has the same elements #%s#, but use MERGE mode.";
                        String msg = String.format(format, beanName, beanFieldName, intersection.toString());
                        throw new IllegalArgumentException(msg);
                    }
                }
            }
                break;
            default :
                break;
        }
    }
    
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Injection is finished before initialization, so nothing is done here.
        return bean;
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Only the display name is kept; the context itself is not stored.
        this.gearName = applicationContext.getDisplayName();
    }
    
}
