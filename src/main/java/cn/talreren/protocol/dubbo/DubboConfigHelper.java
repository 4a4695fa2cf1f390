/*
 * Builds the box's Dubbo settings in layers and installs them as Dubbo's process-wide properties.
 * configure loads the class path default file, overlays the box's own file from the box config
 * group, and fills in the application name with the box name when neither file sets one. It then
 * hands the result to ConfigUtils and returns it; DubboProtocol keeps that returned copy to read
 * the port.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;

import com.alibaba.dubbo.common.utils.ConfigUtils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dubbo 配置：类路径默认配置 def.dubbo.properties，被 box/&lt;box&gt;.dubbo.properties 覆盖，设为 Dubbo 的全局属性
 * （dubbo.application.name、dubbo.registry.address、dubbo.protocol.port 等），ServiceConfig 与 ReferenceConfig 由此取得默认值。
 */
public final class DubboConfigHelper {

	private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	private static final String CLASSPATH_PREFIX = "cn/talreren/protocol/dubbo/";

	private static final String DEFAULT_DUBBO_CONFIG_FILE = "def.dubbo.properties";

	private static final String BOX_DUBBO_CONFIG_FILE_SUFFIX = ".dubbo.properties";

	public static final String KEY_APPLICATION_NAME = "dubbo.application.name";

	public static final String KEY_PROTOCOL_PORT = "dubbo.protocol.port";

	public static synchronized Properties configure(String boxName) throws LOException {
		Properties dubboConfig = PropertiesUtil.toProperties(ConfigHelper.getClassPathConfigValue(CLASSPATH_PREFIX, DEFAULT_DUBBO_CONFIG_FILE));
		String boxDubboConfigFile = ConfigGroup.BOX.getValue() + "/" + boxName + BOX_DUBBO_CONFIG_FILE_SUFFIX;
		PropertiesUtil.toProperties(dubboConfig, ConfigHelper.getConfigValue(boxDubboConfigFile));
		// Checked after both layers, so a name set in either file is kept.
		if (!dubboConfig.containsKey(KEY_APPLICATION_NAME)) {
			dubboConfig.setProperty(KEY_APPLICATION_NAME, boxName);
		}
		// ConfigUtils holds one global set, so a later configure call for another box replaces
		// these settings.
		ConfigUtils.setProperties(dubboConfig);
		lifecycleLogger.info("Init dubbo. ConfigUtils.setProperties, use dubboConfig: #{}#.", dubboConfig);
		return dubboConfig;
	}
}
