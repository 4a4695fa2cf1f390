/*
 * Spring XML application context that loads bean definitions from both supplied Resource objects
 * and location strings, optionally through a dedicated class loader. getResource first asks
 * Spring's usual loader. If that yields nothing that exists and the location carries the panel
 * prefix, the rest of the location is looked up as a config value and its text is wrapped as an
 * in-memory resource. Otherwise a shared non-existent resource is returned, so callers test
 * exists() instead of null. No constructor calls refresh(), so the caller must call it before any
 * bean is available.
 */
package cn.talreren.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * xml容器的宿主对象。<br>
 * 重载AbstractXmlApplicationContext的getResource方法，以同时兼容查询Spring默认资源和Panel资源。<br>
 */
public class LOXmlApplicationContext extends AbstractXmlApplicationContext {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null means the reader and the context keep the class loader Spring chose; it is set once by
     * the constructors and applied in initBeanDefinitionReader during refresh.
     */
    private final ClassLoader classloader;
    /**
     * Both arrays start empty and each constructor rejects null for whatever it receives, so the
     * getters below can wrap them with Arrays.asList without a null check.
     */
    private Resource[] configResources = new Resource[] {};
    private String[] configLocations = new String[] {};

    @Override
    protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader) {
        // When no class loader was given, the parent hook is not run and the reader keeps the
        // settings it was created with. Otherwise the parent defaults are applied first, then the
        // loader is set on both the reader and the context, so bean classes and resource lookups
        // go through the same loader.
        if (classloader != null) {
            super.initBeanDefinitionReader(beanDefinitionReader);
            beanDefinitionReader.setBeanClassLoader(classloader);
            super.setClassLoader(classloader);
        }
    }

    /**
     * @param configResources Resource[]，不能为null。<br>
     */
    public LOXmlApplicationContext(ApplicationContext parent, String displayName, Resource[] configResources) {
        // The cast is needed because a bare null would match both the (Resource[], String[]) and
        // the (Resource[], ClassLoader) constructors, and the call would not compile.
        this(parent, displayName, configResources, (ClassLoader) null);
    }

    /**
     * @param configLocations String[]，不能为null。<br>
     */
    public LOXmlApplicationContext(ApplicationContext parent, String displayName, String[] configLocations) {
        this(parent, displayName, configLocations, null);
    }

    public LOXmlApplicationContext(ApplicationContext parent, String displayName, Resource[] configResources,
            String[] configLocations) {
        // A null class loader here leaves Spring's loader in place; see initBeanDefinitionReader.
        this(parent, displayName, configResources, configLocations, null);
    }

    public LOXmlApplicationContext(ApplicationContext parent, String displayName, Resource[] configResources,
            ClassLoader classloader) {
        super(parent);
        super.setDisplayName(displayName);
        this.classloader = classloader;
        if (configResources == null) {
            throw new IllegalArgumentException("configResources is null.");
        }
        this.configResources = configResources;
    }

    public LOXmlApplicationContext(ApplicationContext parent, String displayName, String[] configLocations,
            ClassLoader classloader) {
        super(parent);
        super.setDisplayName(displayName);
        this.classloader = classloader;
        if (configLocations == null) {
            throw new IllegalArgumentException("configLocations is null.");
        }
        this.configLocations = configLocations;
    }

    public LOXmlApplicationContext(ApplicationContext parent, String displayName, Resource[] configResources,
            String[] configLocations, ClassLoader classloader) {
        super(parent);
        super.setDisplayName(displayName);
        this.classloader = classloader;
        if (configResources == null) {
            throw new IllegalArgumentException("configResources is null.");
        }
        if (configLocations == null) {
            throw new IllegalArgumentException("configLocations is null.");
        }
        this.configResources = configResources;
        this.configLocations = configLocations;
    }

    @Override
    protected Resource[] getConfigResources() {
        // Returns a fresh array on each call, so a caller that modifies it leaves configResources
        // unchanged.
        List<Resource> resources = new ArrayList<>();
        resources.addAll(Arrays.asList(this.configResources));
        return resources.toArray(new Resource[0]);
    }

    @Override
    protected String[] getConfigLocations() {
        // Locations set through the inherited setConfigLocations, if any, come first and
        // constructor locations follow. For example, inherited {"a.xml"} and constructor {"b.xml"}
        // give {"a.xml", "b.xml"}, loaded in that order.
        String[] superConfig = super.getConfigLocations();
        List<String> resources = new ArrayList<>();
        if (superConfig != null) {
            resources.addAll(Arrays.asList(superConfig));
        }
        resources.addAll(Arrays.asList(this.configLocations));
        return resources.toArray(new String[0]);
    }

    @Override
    public Resource getResource(String location) {

        // 先按Spring的默认方式获取资源。
        Resource resourceBySpring = super.getResource(location);
        // A resource that Spring resolves but that does not exist is not returned, so the panel
        // lookup below still gets a chance.
        if (resourceBySpring != null && resourceBySpring.exists()) {
            return resourceBySpring;
        }

        // 如果是panel开头，则尝试从panel获取资源，并包装成ByteArrayResource。
        if (location.startsWith(CommonConstants.PANEL_RESOURCE_PREFIX)) {
            return tryGetResourceByPanel(location);
        }

        // 资源不存在，简单的返回一个空的ByteArrayResource ，外部调用者根据exist()方法判断是否存在。
        return LOByteArrayResource.NOT_EXISTED;
    }

    /**
     * Strips the panel prefix when present, reads the config value under the remaining key and
     * encodes it with the default charset. The text after the last File.separator becomes the
     * filename: with '/' as separator the key a/b/c.xml gives c.xml, and a key without a separator
     * is its own filename. A null value or any exception yields NOT_EXISTED, and exceptions are
     * logged only at debug level.
     */
    private Resource tryGetResourceByPanel(String location) {
        try {
            if (location.startsWith(CommonConstants.PANEL_RESOURCE_PREFIX)) {
                location = location.substring(CommonConstants.PANEL_RESOURCE_PREFIX.length());
            }
            String configValue = ConfigHelper.getConfigValue(location);
            if (configValue != null) {
                byte[] bytes = configValue.getBytes(CommonConstants.DEFAULT_CHARSET);
                int lastIndex = location.lastIndexOf(File.separator);
                String filename = location;
                if (lastIndex != -1) {
                    filename = location.substring(lastIndex + 1);
                }
                return new LOByteArrayResource(bytes, location, filename);
            }
        } catch (Exception e) {
            logger.debug("tryGetResourceByPanel exception. location: #{}#. Ignore this after confirmed.", location);
        }
        return LOByteArrayResource.NOT_EXISTED;
    }

    /**
     * Spring的ByteArrayResource的exists总是返回true，这里让exists可以指定，并可携带文件名。<br>
     */
    private static class LOByteArrayResource extends ByteArrayResource {
        /**
         * Shared by every miss: empty content, exists() false and a null filename.
         */
        public static final ByteArrayResource NOT_EXISTED = new LOByteArrayResource(new byte[0], false);

        private String filename;
        /**
         * Only the (byte[], boolean) constructor changes this, so every other instance reports
         * that it exists.
         */
        private boolean exists = true;

        public LOByteArrayResource(byte[] byteArray, String description) {
            super(byteArray, description);
        }

        public LOByteArrayResource(byte[] byteArray) {
            super(byteArray);
        }

        public LOByteArrayResource(byte[] byteArray, boolean exists) {
            super(byteArray);
            this.exists = exists;
        }

        public LOByteArrayResource(byte[] byteArray, String description, String filename) {
            super(byteArray, description);
            this.filename = filename;
        }

        @Override
        public String getFilename() {
            // Null unless the three-argument constructor supplied a name.
            return this.filename;
        }

        @Override
        public boolean exists() {
            return this.exists;
        }

    }

}
