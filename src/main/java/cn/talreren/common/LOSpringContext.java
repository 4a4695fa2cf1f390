package cn.talreren.common;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

/**
 * Spring上下文
 */
public interface LOSpringContext {

    /**
     * 获取上下文名称
     * @return 上下文名称
     */
    String getName();
    
    /**
     * 是否包含Bean
     * @param beanName bean名称
     * @return true:包含,false:不包含
     */
    boolean containsBean(String beanName);

    /**
     * 获取bean
     * @param name bean名称
     * @return bean
     */
    Object getBean(String name);

    /**
     * 按类型获取bean
     * @param requiredType bean类型
     * @return bean
     */
    <T> T getBean(Class<T> requiredType);

    /**
     * 按名称类型获取bean
     * @param name bean名称
     * @param requiredType bean类型
     * @return bean
     */
    <T> T getBean(String name, Class<T> requiredType);

    /**
     * 按类型获取beanName数组
     * @param type bean类型
     * @return beanName数组
     */
    String[] getBeanNamesForType(Class<?> type);

    /**
     * 按类型获取bean Map
     * @param type bean类型
     * @return bean Map
     */
    <T> Map<String, T> getBeansOfType(Class<T> type);

    /**
     * 按注解类型获取bean Map
     * @param annotationType 注解类型
     * @return bean Map
     */
    Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType);
    
    /**
     * 按beanName的list获取bean list
     * @param beanNames beanName list
     * @param requiredType bean类型
     * @return bean set
     */
    <T> Set<T> getBeansByNames(Set<String> beanNames, Class<T> requiredType);
    
    /**
     * 按按beanName的list获取bean list
     * @param beanNames beanName list
     * @return bean set
     */
    Set<Object> getBeansByNames(Set<String> beanNames);
}
