package cn.talreren.gear.test;

import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * 测试类需要继承封装的扳手测试基类
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(
        loader = GearContextLoader.class,
        initializers = GearEmptyApplicationContextInitializer.class
)
@TestExecutionListeners(
        mergeMode = TestExecutionListeners.MergeMode.MERGE_WITH_DEFAULTS,
        value = GearTestExecutionListener.class
)
public abstract class GearTestBase {
}
