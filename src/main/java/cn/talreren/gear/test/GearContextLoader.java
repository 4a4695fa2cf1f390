/*
 * Supplies the Spring context for a gear test by starting the box in-process and returning the
 * gear's own application context instead of building a new one. loadContext copies the holder
 * settings into system properties and BoxFactory, restarts the gear when needed, starts the box
 * and polls until the gears start or the timeout runs out. It then checks the named gear and reads
 * its context by reflection, adding autowiring support. The holder must already be filled by
 * GearTestExecutionListener.
 */
package cn.talreren.gear.test;

import cn.talreren.box.Box;
import cn.talreren.box.BoxConfigAttrs;
import cn.talreren.box.BoxFactory;
import cn.talreren.box.GearRegistry;
import cn.talreren.common.CommonConstants;
import cn.talreren.common.LOSpringContext;
import cn.talreren.common.LifecycleState;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.gear.Gear;
import cn.talreren.gear.GearSpringContext;

import java.lang.reflect.Field;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextLoader;
import org.springframework.util.ReflectionUtils;

/**
 * 扳手上下文
 */
public class GearContextLoader implements ContextLoader {
    /**
     * 用户目录的路径占位符
     */
    private static final String PLACEHOLDER_USER_DIR = "${user.dir}";

    /**
     * 用户目录,工程根目录
     */
    private static final String USER_DIR = "user.dir";

    @Override
    public ApplicationContext loadContext(String... locations) throws Exception {
        // 配置环境信息
        configEnv();

        // 获取扳手
        String gearName = GearContextConfigurationHolder.getGearName();
        long gearStartTimeout = GearContextConfigurationHolder.getGearStartTimeout();
        // One poll per whole second plus one: 1000 ms gives 2 polls, 2500 ms gives 3 because
        // integer division drops the 500, and 0 gives 1.
        int times = (int) (gearStartTimeout / 1000) + 1;

        // 主动触发Box
        Box box = BoxFactory.getBox();
        // box 已启动时, 上一个测试方法关闭了扳手的spring (closeSpringAfterMethod): 重启扳手以取得新的上下文
        if (GearContextConfigurationHolder.isCloseSpringAfterMethod() && LifecycleState.STARTED == box.getState()) {
            // When the box is already running, the previous method may have closed the gear's
            // Spring context, so the gear is restarted to get a fresh one; a box that is not
            // STARTED is brought up by start() alone.
            box.restartGear(gearName);
        }
        box.start();

        // 等待启动
        for (int i = 0; i < times; i++) {
            // Each poll sleeps one second, so the wait is at most about times seconds; once the
            // loop ends, the gear is judged below whether or not it finished starting.
            if (GearRegistry.isAllStarted()) break;
            Thread.sleep(1000L);
        }

        // 获取扳手实例
        Gear gear = GearRegistry.getGearByName(gearName);
        // A null gear means no gear is registered under the configured name, while an unavailable
        // state means the gear exists but did not finish starting in time.
        if (gear == null) {
            throw new IllegalStateException("Gear is not existed. Check log to see if it's started failed, or gearName is wrong.");
        }
        if (!gear.getState().isAvailable()) {
            throw new IllegalStateException("Gear is not available. Check log to see if it's started failed, or try to set 'gearStartTimeout' larger.");
        }

        // 获取上下文
        return getApplicationContext(gear);
    }

    /**
     * 配置环境信息
     */
    private void configEnv() {
        configLog4j2SystemProps();

        // Manual mode and the disabled monitor are set before BoxFactory.getBox() runs in
        // loadContext.
        CommonUtils.setManualModel(true);
        System.setProperty(BoxConfigAttrs.KEY_ENABLE_MONITOR, Boolean.FALSE.toString());

        // 读取配置
        String boxName = GearContextConfigurationHolder.getBoxName();
        String boxHome = GearContextConfigurationHolder.getBoxHome();
        // Expands a leading ${user.dir}: with user.dir /work/proj and boxHome ${user.dir}/box, the
        // result is /work/proj/box; any other value is used as is.
        if (boxHome.startsWith(PLACEHOLDER_USER_DIR)) {// 获取工程根目录全路径
            String relative = boxHome.substring(PLACEHOLDER_USER_DIR.length());
            String userDir = System.getProperty(USER_DIR);
            boxHome = userDir + relative;
        }

        // 注入boxName和boxHome
        System.setProperty(CommonConstants.KEY_BOX_NAME, boxName);
        // The same name and home go both to system properties and to BoxFactory, before the box is
        // obtained.
        System.setProperty(CommonConstants.KEY_BOX_HOME, boxHome);
        BoxFactory.setBoxName(boxName);
        BoxFactory.setBoxHome(boxHome);
    }

    /**
     * Log4j 2 defaults for in-test use: ignore the thread context loader, no shutdown hook, no
     * JMX, a 131072-slot async ring buffer, and discard INFO-and-lower events when the async queue
     * is full.
     */
    private void configLog4j2SystemProps() {
        configSystemProp("log4j.ignoreTCL", "true");
        configSystemProp("log4j.shutdownHookEnabled", "false");
        configSystemProp("log4j2.disable.jmx", "true");
        configSystemProp("AsyncLoggerConfig.RingBufferSize", String.valueOf(256 * 512));
        configSystemProp("log4j2.AsyncQueueFullPolicy", "Discard");
        configSystemProp("log4j2.DiscardThreshold", "INFO");
    }

    /**
     * A non-empty value already set on the JVM wins; only an unset or empty property gets the
     * default.
     */
    private void configSystemProp(String key, String defaultValue) {
        String property = System.getProperty(key);
        if (property == null || property.length() == 0) {
            System.setProperty(key, defaultValue);
        }
    }

    /**
     * 获取spring上下文
     * @param gear 扳手实例
     * @return spring上下文
     */
    private ConfigurableApplicationContext getApplicationContext(Gear gear) {
        // 获取GearSpringContext实例
        LOSpringContext gearSpringContext = gear.getGearSpringContext();

        // 反射获取ApplicationContext实例
        Field field = ReflectionUtils.findField(GearSpringContext.class, "applicationContext", ConfigurableApplicationContext.class);
        // Expects getGearSpringContext() to return a GearSpringContext instance holding a field
        // named applicationContext of that type.
        ReflectionUtils.makeAccessible(field);
        ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ReflectionUtils.getField(field, gearSpringContext);

        // 构造Autowired注解解析器, 添加依赖注入场景
        ConfigurableListableBeanFactory beanFactory = applicationContext.getBeanFactory();
        // Lets Spring test's dependency injection resolve @Autowired fields on the test instance
        // through this bean factory; every call adds one more processor to the factory.
        AutowiredAnnotationBeanPostProcessor beanPostProcessor = new AutowiredAnnotationBeanPostProcessor();
        beanPostProcessor.setBeanFactory(beanFactory);
        beanFactory.addBeanPostProcessor(beanPostProcessor);
        return applicationContext;
    }

    /**
     * Locations are passed back unchanged; loadContext ignores them and reads its settings from
     * the holder instead.
     */
    @Override
    public String[] processLocations(Class<?> clazz, String... locations) {
        return locations;
    }
}
