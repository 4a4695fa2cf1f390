/*
 * Drives the gear test lifecycle from the test class's GearContextConfiguration. Before the class
 * it copies the annotation into GearContextConfigurationHolder for GearContextLoader, and before
 * each instance is prepared it unregisters the gear's LOS clients. After each method it may close
 * the Spring context, and after the class it clears the holder.
 */
package cn.talreren.gear.test;

import cn.talreren.service.LOSClientRegisterCenter;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.support.AbstractTestExecutionListener;

/**
 * 扳手测试监听器
 */
public class GearTestExecutionListener extends AbstractTestExecutionListener {
    @Override
    public void beforeTestClass(TestContext testContext) throws Exception {
        super.beforeTestClass(testContext);

        // 解析参数
        parseGearContextConfiguration(testContext);
    }

    private GearContextConfiguration getTestContextConfig(TestContext testContext) {
        return testContext.getTestClass().getAnnotation(GearContextConfiguration.class);
    }

    private void parseGearContextConfiguration(TestContext testContext) {
        GearContextConfiguration contextConfig = getTestContextConfig(testContext);
        String boxName = contextConfig.boxName();
        String boxHome = contextConfig.boxHome();
        String gearName = contextConfig.gearName();
        long gearStartTimeout = contextConfig.gearStartTimeout();
        boolean closeSpringAfterMethod = contextConfig.closeSpringAfterMethod();
        GearContextConfigurationHolder.setBoxName(boxName);
        GearContextConfigurationHolder.setBoxHome(boxHome);
        GearContextConfigurationHolder.setGearName(gearName);
        GearContextConfigurationHolder.setGearStartTimeout(gearStartTimeout);
        GearContextConfigurationHolder.setCloseSpringAfterMethod(closeSpringAfterMethod);
    }

    @Override
    public void prepareTestInstance(TestContext testContext) throws Exception {
        super.prepareTestInstance(testContext);

        // 解注册 LOSClient
        unregisterLOSClient(testContext);
    }

    /**
     * 解注册 LOSClient
     */
    private void unregisterLOSClient(TestContext testContext) {
        GearContextConfiguration testContextConfig = getTestContextConfig(testContext);
        LOSClientRegisterCenter.unregisterByGear(testContextConfig.gearName());
    }

    @Override
    public void beforeTestMethod(TestContext testContext) throws Exception {
        super.beforeTestMethod(testContext);
    }

    @Override
    public void afterTestMethod(TestContext testContext) throws Exception {
        super.afterTestMethod(testContext);
        this.tryCloseSpringAfterMethod(testContext);
    }

    private void tryCloseSpringAfterMethod(TestContext testContext) {
        GearContextConfiguration testContextConfig = getTestContextConfig(testContext);
        // After closing, the context is marked dirty so the test context cache drops it; the next
        // method then loads again through GearContextLoader, which restarts the gear.
        if (testContextConfig.closeSpringAfterMethod()) {
            ApplicationContext applicationContext = testContext.getApplicationContext();
            if (applicationContext instanceof ConfigurableApplicationContext) {
                ((ConfigurableApplicationContext) applicationContext).close();
                // 已关闭的上下文不能再从缓存交给下一个测试方法
                testContext.markApplicationContextDirty(null);
            }
        }
    }

    @Override
    public void afterTestClass(TestContext testContext) throws Exception {
        super.afterTestClass(testContext);
        // Resets the holder so one class's names and flags do not carry over to the next.
        GearContextConfigurationHolder.clear();
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE puts this listener ahead of the merged defaults, so the holder is
        // filled and LOS clients unregistered before dependency injection loads the context;
        // Spring runs after-callbacks in reverse, so these run last.
        return Integer.MIN_VALUE;
    }
}
