/*
 * A no-op initializer named in GearTestBase's @ContextConfiguration; the context comes already
 * built from the gear, so it adds nothing.
 */
package cn.talreren.gear.test;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 空spring上下文的初始化
 */
public class GearEmptyApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        // 不做任何事情
    }
}
