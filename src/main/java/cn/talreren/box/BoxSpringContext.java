/*
 * A Spring context for the box built on LOSpringContextBase. It supplies the classpath default XML
 * under the box prefix, the BOX custom config group and this class's logger. The base class
 * presumably combines these when it builds the application context.
 */
package cn.talreren.box;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.LOSpringContextBase;
import cn.talreren.exception.LOException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.Resource;

public class BoxSpringContext extends LOSpringContextBase {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private static final String CLASSPATH_PREFIX = "cn/talreren/box/";

    private static final String _LO_BOX_DEFAULT_SPRING = "_lo_box_default.spring.xml";

    public BoxSpringContext(String name, Map<?, ?> attributes, ClassLoader classloader) throws Exception {
        super(null, name, attributes, classloader);
    }

    @Override
    protected Resource[] getDefaultConfig(Map<?, ?> attrs) throws LOException {
        // Resolves the default XML named by _LO_BOX_DEFAULT_SPRING under CLASSPATH_PREFIX, passing
        // the attributes through to the base helper.
        return super.getClassPathDefaultConfig(CLASSPATH_PREFIX, _LO_BOX_DEFAULT_SPRING, attrs);
    }

    @Override
    protected String getCustomConfigGroup() {
        return ConfigGroup.BOX.getValue();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public ConfigurableApplicationContext getApplicationContext() {

        return super.getApplicationContext();
    }

}
