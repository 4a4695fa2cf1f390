/*
 * Specializes the shared Spring context base for a GEAR. The constructor hands parent, name,
 * attributes and class loader straight to the base, and the three overrides answer the base's
 * questions: where the built-in Spring XML lives, which custom configuration group to load, and
 * which logger to use.
 */
package cn.talreren.gear;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.LOSpringContextBase;
import cn.talreren.exception.LOException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;

/**
 * GEAR Spring容器
 */
public class GearSpringContext extends LOSpringContextBase {

	/**
	 * Created with getClass(), so a subclass logs under its own class name.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/////////////////////////////////////////////////////////////////////
	/////////////////// Constants ///////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 缺省Spring配置文件路径
	 */
	private static final String CLASSPATH_PREFIX = "cn/talreren/gear/";

	/**
	 * 缺省Spring配置文件
	 */
	private static final String _LO_GEAR_DEFAULT_SPRING = "_lo_gear_default.spring.xml";

	/////////////////////////////////////////////////////////////////////
	/////////////////// Constructor /////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	public GearSpringContext(ApplicationContext parent, String name, Map<?, ?> attributes, ClassLoader classloader) throws Exception {
		super(parent, name, attributes, classloader);
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// Override For LOSpringContextBase //////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 取得缺省Spring配置资源
	 * @param attrs 附加信息
	 * @return 缺省Spring配置资源
	 * @throws LOException 取得缺省Spring配置资源发生异常时
	 */
	@Override
	protected Resource[] getDefaultConfig(Map<?, ?> attrs) throws LOException {
		// Passes the package-style classpath prefix and the default file name separately to the
		// base helper, along with the attributes given to it.
		return super.getClassPathDefaultConfig(CLASSPATH_PREFIX, _LO_GEAR_DEFAULT_SPRING, attrs);
	}

	/**
	 * 取得客户自定义Spring配置文件组名称
	 * @return Spring配置文件组名称
	 */
	@Override
	protected String getCustomConfigGroup() {
		// Names the GEAR group from ConfigGroup, which selects the custom Spring files for this
		// context.
		return ConfigGroup.GEAR.getValue();
	}

	/**
	 * 取得日志记录器
	 * @return 日志记录器
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
