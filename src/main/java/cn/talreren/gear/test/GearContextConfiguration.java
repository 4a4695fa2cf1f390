/*
 * Runtime annotation placed on a gear test class that names the box, the box home (which may start
 * with ${user.dir}) and the gear under test, plus the gear start timeout in milliseconds and
 * whether to close Spring after each test method.
 */
package cn.talreren.gear.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GearContextConfiguration {
    /**
     * 箱子的名字
     */
    String boxName();

    /**
     * 箱子的路径
     */
    String boxHome();

    /**
     * 扳手的名字
     */
    String gearName();

    /**
     * 扳手启动超时(毫秒)
     */
    long gearStartTimeout() default 1000L;

    /**
     * 是否在执行完测试方法就关闭spring
     * {@link org.springframework.test.context.TestContext#getApplicationContext()} 必须为 {@link org.springframework.context.ConfigurableApplicationContext}
     */
    boolean closeSpringAfterMethod() default false;
}
