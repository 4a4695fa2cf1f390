/*
 * Points Log4j2 inside a chosen class loader at configuration text supplied at runtime, and can
 * shut that configuration down again. configure first writes the text to the file at
 * getLogConfigCanonicalPath. It then uses reflection against the log4j classes loaded by
 * getClassLoader to fetch that loader's core LoggerContext and set the file's URI as its config
 * location. shutdown fetches the context the same way and passes it to Configurator.shutdown. As a
 * panel change listener, each content change runs configure again, and failures are logged instead
 * of thrown.
 */
package cn.talreren.common;

import cn.talreren.exception.LOException;
import cn.talreren.panel.listener.PanelChangeListener;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

import org.slf4j.Logger;

/**
 * 通过反射，在指定的类加载器中配置或关闭Log4j2。<br>
 * 配置内容先写入本地文件，再以URI的形式设置到LoggerContext中。<br>
 */
public abstract class Log4j2Configurer implements PanelChangeListener {

    /**
     * Classes and methods are resolved by name inside the target loader, so this class needs no
     * compile-time link to the log4j classes that loader sees.
     */
    private static final String LOG4J_LOG_MANAGER = "org.apache.logging.log4j.LogManager";
    private static final String LOG4J_LOG_MANAGER_GET_FACTORY = "getFactory";

    private static final String LOG4J_CORE_LOGGER_CONTEXT = "org.apache.logging.log4j.core.LoggerContext";
    private static final String LOG4J_SPI_LOGGER_CONTEXT_FACTORY_GET_CONTEXT = "getContext";
    private static final String LOG4J_SPI_LOGGER_CONTEXT_FACTORY = "org.apache.logging.log4j.spi.LoggerContextFactory";
    private static final String LOG4J_CORE_LOGGER_CONTEXT_SET_CONFIG_LOCATION = "setConfigLocation";

    private static final String LOG4J_CORE_CONFIG_CONFIGURATOR = "org.apache.logging.log4j.core.config.Configurator";
    private static final String LOG4J_CORE_CONFIG_CONFIGURATOR_SHUTDOWN = "shutdown";

    public static final String LOG4J2_XML_SUFFIX = ".log4j2.xml";

    // log4j只以弱引用持有LoggerContext，在该类加载器的类取得Logger之前由本configurer持有，以免被回收
    private Object loggerContext;

    /**
     * 获取该configurer的类加载器。
     * 
     */
    protected abstract ClassLoader getClassLoader();

    /**
     * 获取配置文件的全路径，由子类提供。
     * 
     * @return String, 必须不为null。
     */
    protected abstract String getLogConfigCanonicalPath();

    /**
     * 返回本类的类名。
     */
    protected String getFQCN() {
        // Passed to getContext as the fully qualified caller class name; subclasses may override
        // it.
        return getClass().getName();
    }

    public final void configure(String logConfigContent) throws LOException {

        // The file is fully written before log4j is touched. Any exception, checked or not, is
        // printed through SysoutUtil and rethrown wrapped in LOException.
        try {
            File logConfigFile = prepareConfigFile(logConfigContent);
            doConfigLog4j2(logConfigFile);
        } catch (Exception e) {
            String msg = "log4j2 configure exception.";
            SysoutUtil.error(msg, e, getClass());
            throw new LOException(msg, e);
        }

    }

    public final void shutdown() {

        // Failures are rethrown unchecked, so callers need no throws clause.
        try {
            doShutdown();
        } catch (Exception e) {
            String msg = "log4j2 shutdown exception.";
            SysoutUtil.error(msg, e, getClass());
            throw new RuntimeException(msg, e);
        }

    }

    private void doShutdown() throws Exception, ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        ClassLoader loader = getClassLoader();
        Object coreLoggerContext = getCoreLoggerContext(loader);

        Class<?> configuratorClazz = loader.loadClass(LOG4J_CORE_CONFIG_CONFIGURATOR);
        // getDeclaredMethod matches parameter types exactly, so this looks up a shutdown overload
        // whose parameter is the runtime class of the fetched context. The method is static, hence
        // the null target below.
        Method shutdownMethod = configuratorClazz.getDeclaredMethod(LOG4J_CORE_CONFIG_CONFIGURATOR_SHUTDOWN,
                coreLoggerContext.getClass());

        invokeMethod(shutdownMethod, null, coreLoggerContext);
    }

    private void doConfigLog4j2(File logConfigFile) throws Exception {
        ClassLoader loader = getClassLoader();

        loggerContext = getCoreLoggerContext(loader);

        Class<?> coreLoggerContextClazz = loader.loadClass(LOG4J_CORE_LOGGER_CONTEXT);

        Method setConfigLocationMethod = coreLoggerContextClazz.getDeclaredMethod(
                LOG4J_CORE_LOGGER_CONTEXT_SET_CONFIG_LOCATION, URI.class);

        // Passing the URI of the file just written makes the context load that configuration.
        invokeMethod(setConfigLocationMethod, loggerContext, logConfigFile.toURI());
    }

    private Object getCoreLoggerContext(ClassLoader loader) throws Exception {
        Class<?> logManagerClazz = loader.loadClass(LOG4J_LOG_MANAGER);

        Method getFactoryMethod = logManagerClazz.getDeclaredMethod(LOG4J_LOG_MANAGER_GET_FACTORY);

        Object factory = invokeMethod(getFactoryMethod, null);

        Class<?> loggerContextFactoryClazz = loader.loadClass(LOG4J_SPI_LOGGER_CONTEXT_FACTORY);

        // The six-argument getContext takes the caller class name, loader, external context,
        // currentContext flag, config URI and context name. Below, the external context and name
        // are null and currentContext is false, so the context is selected by the given loader.
        Method getContextMethod = loggerContextFactoryClazz.getDeclaredMethod(
                LOG4J_SPI_LOGGER_CONTEXT_FACTORY_GET_CONTEXT, String.class, ClassLoader.class, Object.class,
                boolean.class, URI.class, String.class);

        // 带上本configurer的配置文件URI，log4j才会为该类加载器建立自己的LoggerContext，而不是返回其父加载器的
        return invokeMethod(getContextMethod, factory, getFQCN(), getClassLoader(), null, false,
                new File(getLogConfigCanonicalPath()).toURI(), null);
    }

    private static Object invokeMethod(Method method, Object target) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // For calls with no arguments: an empty array makes Method.invoke pass zero arguments.
        return invokeMethod(method, target, new Object[0]);
    }

    /**
     * @param method 不能为null。<br>
     * @param target 可以为null。<br>
     * @param args 调用参数。<br>
     * @return Object，不确定具体的类型。<br>
     */
    private static Object invokeMethod(Method method, Object target, Object... args) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // Static methods are called with a null target; an exception thrown by the invoked method
        // arrives wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

    /**
     * Recreates the file from scratch: an existing file is deleted, a new empty one is created,
     * then the content is written in the default charset. Each failing step throws LOException
     * naming the path, and createNewFile also fails with an IOException when the parent directory
     * does not exist.
     */
    private File prepareConfigFile(String logConfigContent) throws LOException {
        // 1. 获取配置文件名，删除同名已存在的日志配置文件
        String logConfigCanonicalPath = getLogConfigCanonicalPath();
        File logConfigFile = new File(logConfigCanonicalPath);
        if (logConfigFile.exists()) {
            boolean deleted = logConfigFile.delete();
            if (!deleted) {
                throw new LOException("Fail to delete file " + logConfigCanonicalPath);
            }
        }

        // 2. 生成指定新的文件名
        boolean created = false;
        try {
            created = logConfigFile.createNewFile();
        } catch (IOException e) {
            throw new LOException("Fail to create new file " + logConfigCanonicalPath);
        }
        // False means a file appeared at the path after the delete above.
        if (!created) {
            throw new LOException("Fail to create new file " + logConfigCanonicalPath);
        }

        // 3. 把内容填充到该文件，有异常直接向外抛出
        try {
            Files.write(logConfigContent, logConfigFile, CommonConstants.DEFAULT_CHARSET);
        } catch (IOException e) {
            throw new LOException("Fail to write file " + logConfigCanonicalPath);
        }

        return logConfigFile;
    }

    @Override
    public void onContentChanged(String content) {
        // configure wraps every Exception in LOException, so catching only that type keeps such
        // failures from reaching the panel notifier.
        try {
            configure(content);
        } catch (LOException e) {
            Logger logger = getLifecycleLogger();
            logger.error("onContentChanged exception.", e);
        }
    }

    @Override
    public String getName() {
        // The config path doubles as this listener's name.
        return getLogConfigCanonicalPath();
    }

    // 输出配置异常所用的Logger
    protected abstract Logger getLifecycleLogger();

}
