package cn.talreren.common;

import cn.talreren.common.util.FreemarkerUtil;
import cn.talreren.exception.LOException;

import com.google.common.collect.ObjectArrays;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.util.CollectionUtils;

/**
 * Wraps a Spring XML context built from default config resources followed by an optional custom
 * config taken from the panel. Nothing is loaded until refresh().
 */
public abstract class LOSpringContextBase implements LOSpringContext {

    /**
     * The properties bean name is this prefix plus the custom config group. For example, group
     * "box" gives "_lo_properties_box".
     */
    private static final String _PROPERTIES_ = "_lo_properties_";
    private static final String KEY_SPRING_SUFFIX = ".spring.xml";

    private String name;

    private Map<?, ?> attributes;

    private final List<BeanFactoryPostProcessor> postProcessors;

    private final ConfigurableApplicationContext applicationContext;

    public LOSpringContextBase(ApplicationContext parent, String name, Map<?, ?> attributes) throws Exception {
        this(parent, name, attributes, new ArrayList<BeanFactoryPostProcessor>(), null);
    }

    /**
     * getDefaultConfig and getCustomConfigGroup run inside this constructor, before subclass
     * fields are initialised. Overrides must not depend on subclass instance fields.
     */
    public LOSpringContextBase(ApplicationContext parent, String name, Map<?, ?> attributes, List<BeanFactoryPostProcessor> postProcessors)
            throws Exception {
        this.name = name;
        this.attributes = attributes;
        this.postProcessors = postProcessors;

        Resource[] defaultConfig = getDefaultConfig(attributes);
        Resource[] customConfig = getCustomConfig(name, attributes);

        // Default resources come before custom ones, so under Spring's default overriding rules a
        // custom bean can replace a default bean of the same name.
        Resource[] concatenated = ObjectArrays.concat(defaultConfig, customConfig, Resource.class);

        // The cast selects the ClassLoader constructor for the null argument.
        applicationContext = new LOXmlApplicationContext(parent, name, concatenated, (ClassLoader) null);
    }

    public LOSpringContextBase(ApplicationContext parent, String name, Map<?, ?> attributes, ClassLoader classloader) throws Exception {
        this(parent, name, attributes, new ArrayList<BeanFactoryPostProcessor>(), classloader);
    }

    public LOSpringContextBase(ApplicationContext parent, String name, Map<?, ?> attributes, List<BeanFactoryPostProcessor> postProcessors,
            ClassLoader classloader) throws Exception {
        this.name = name;
        this.attributes = attributes;
        this.postProcessors = postProcessors;

        Resource[] defaultConfig = getDefaultConfig(attributes);
        Resource[] customConfig = getCustomConfig(name, attributes);

        Resource[] concatenated = ObjectArrays.concat(defaultConfig, customConfig, Resource.class);

        applicationContext = new LOXmlApplicationContext(parent, name, concatenated, classloader);
    }

    /**
     * Caller-supplied processors are added first, then the properties processor. Bean lookups
     * before this call fail, because the context is not yet refreshed.
     */
    public void refresh() {
        if (!CollectionUtils.isEmpty(postProcessors)) {
            for (BeanFactoryPostProcessor postProcessor : postProcessors) {
                applicationContext.addBeanFactoryPostProcessor(postProcessor);
            }
        }

        addDefaultBeanFactoryPostProcessor(this.name, this.attributes);

        applicationContext.refresh();
    }

    private void addDefaultBeanFactoryPostProcessor(final String name, final Map<?, ?> attributes) {

        BeanFactoryPostProcessor beanFactoryPostProcessor = new PropertiesBeanFactoryPostProcessor();

        applicationContext.addBeanFactoryPostProcessor(beanFactoryPostProcessor);
    }

    /**
     * PriorityOrdered with HIGHEST_PRECEDENCE makes this run before ordinary post-processors, so
     * the properties bean is registered before they execute.
     */
    private final class PropertiesBeanFactoryPostProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

        @Override
        public int getOrder() {
            return Ordered.HIGHEST_PRECEDENCE;
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
            String beanName = LOSpringContextBase._PROPERTIES_ + getCustomConfigGroup();
            PropertiesFactoryBean factoryBean = new PropertiesFactoryBean();
            Properties properties = new Properties();
            // attributes must not be null. Properties, being a Hashtable, also throws on null keys
            // or values.
            properties.putAll(attributes);
            factoryBean.setProperties(properties);

            try {
                // postProcessBeanFactory may only throw unchecked exceptions, so the IOException
                // is rethrown as IllegalArgumentException.
                factoryBean.afterPropertiesSet();
            } catch (IOException e) {
                String message = String.format("Init PropertiesFactoryBean exception. Illegal properties: %s.", properties.toString());
                throw new IllegalArgumentException(message, e);
            }

            // The FactoryBean itself is registered. Spring resolves this name to the produced
            // Properties object.
            beanFactory.registerSingleton(beanName, factoryBean);
        }
    }

    public void close() {
        applicationContext.close();
    }

    /**
     * Looks up "<group>/<name>.spring.xml" in the panel. For example, group "gear" and name
     * "order" give "gear/order.spring.xml". Null content yields an empty array. Unlike the default
     * config, this content is not run through Freemarker.
     */
    protected Resource[] getCustomConfig(String name, Map<?, ?> attrs) throws LOException {

        List<Resource> resources = new ArrayList<Resource>();

        Resource resource = null;

        String fileName = name + KEY_SPRING_SUFFIX;
        String resourceName = getCustomConfigGroup() + CommonConstants.SEPERATOR_PANEL_PATH + fileName;

        String resourceContent = ConfigHelper.getConfigValue(resourceName);

        // 没有自定义配置时只用默认配置
        if (resourceContent != null) {
            resource = getResource(resourceName, resourceContent, attrs);
        }

        if (resource != null) {
            resources.add(resource);
        }

        return resources.toArray(new Resource[resources.size()]);
    }

    protected abstract String getCustomConfigGroup();

    protected abstract Resource[] getDefaultConfig(Map<?, ?> attrs) throws LOException;

    protected Resource[] getClassPathDefaultConfig(String classPathPrefix, String defaultFileName, Map<?, ?> attrs) throws LOException {

        String resourceContent = ConfigHelper.getClassPathConfigValue(classPathPrefix, defaultFileName);

        // The default config is treated as a Freemarker template and rendered with attrs before
        // being encoded.
        resourceContent = FreemarkerUtil.getString(defaultFileName, resourceContent, attrs);

        ByteArrayResource resource = getResource(defaultFileName, resourceContent, attrs);

        return new Resource[] { resource };
    }

    /**
     * Logging is discarded unless a subclass overrides this method.
     */
    protected Logger getLogger() {
        return NOPLogger.NOP_LOGGER;
    }

    protected ByteArrayResource getResource(String resourceName, String resourceContent, Map<?, ?> attrs) throws LOException {

        // Content is encoded as UTF-8. resourceName becomes the resource description shown in
        // Spring error messages.
        byte[] byteArray = resourceContent.getBytes(CommonConstants.DEFAULT_CHARSET);

        return new ByteArrayResource(byteArray, resourceName);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean containsBean(String beanName) {
        return applicationContext.containsBean(beanName);
    }

    @Override
    public Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    @Override
    public <T> T getBean(Class<T> requiredType) {
        return applicationContext.getBean(requiredType);
    }

    @Override
    public <T> T getBean(String name, Class<T> requiredType) {
        return applicationContext.getBean(name, requiredType);
    }

    @Override
    public String[] getBeanNamesForType(Class<?> type) {
        return applicationContext.getBeanNamesForType(type);
    }

    @Override
    public <T> Map<String, T> getBeansOfType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }

    @Override
    public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        return applicationContext.getBeansWithAnnotation(annotationType);
    }

    @Override
    public <T> Set<T> getBeansByNames(Set<String> beanNames, Class<T> requiredType) {
        // Null or empty names give an empty set. An unknown name throws from Spring. Beans that
        // are equal collapse into one entry.
        Set<T> set = new HashSet<T>();
        if (!CollectionUtils.isEmpty(beanNames)) {
            for (String name : beanNames) {
                set.add(getBean(name, requiredType));
            }
            return set;
        }
        return set;
    }

    @Override
    public Set<Object> getBeansByNames(Set<String> beanNames) {
        Set<Object> set = new HashSet<Object>();
        if (!CollectionUtils.isEmpty(beanNames)) {
            for (String name : beanNames) {
                set.add(getBean(name));
            }
            return set;
        }
        return set;
    }

    protected ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

}
