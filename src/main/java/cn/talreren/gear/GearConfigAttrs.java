/*
 * Reads a GEAR's settings from a Properties object once, at construction, into typed fields that
 * callers then read through getters. The constructor stores the name, keeps its own copy of the
 * properties, runs assign to validate and parse them, and then records the GEAR name in that copy.
 * Four keys (system name, version, group id, base packages) are required and stop construction
 * with IllegalArgumentException when blank; the rest fall back to defaults. The copied Properties
 * stays mutable afterwards: setGearDirTemp adds to it and getProperties hands out that same
 * object.
 */
package cn.talreren.gear;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.util.StringUtils;

/**
 * GEAR配置属性
 */
public class GearConfigAttrs {

	/* ------------------------------------
	 * 常量
	 */
	// 等待Service结束时间（单位：毫秒）
	private static final long DEFAULT_TIMEOUT_WAITING_SERVICE_FINISH = 10_000;
	// 临时文件最大保留时间（单位：小时）
	private static final int DEFAULT_TEMP_FILES_KEEP_MAX_HOURS = 72;
	// 系统GC执行次数
	private static final int DEFAULT_SYSTEM_GC_TIMES = 2;
	// 系统GC执行的间隔时间(ms)
	private static final int DEFAULT_SYSTEM_GC_INTERVAL_IN_MILLIS = 10;

	/* ------------------------------------
	 * 配置关键字
	 */
	private static final String KEY_GEAR_NAME = "gear.name";
	private static final String KEY_SYSTEM_NAME = "gear.system.name";
	private static final String KEY_VERSION = "gear.version";
	private static final String KEY_GROUP_ID = "gear.group.id";
	private static final String KEY_ARTIFACT_ID = "gear.artifact.id";
	private static final String KEY_BASE_PACKAGES = "gear.base.packages";
	private static final String KEY_DEFAULT_CHARSET = "gear.default.charset";
	private static final String KEY_TIMEOUT_WAITING_SERVICE_FINISH = "gear.timeout.waiting.service.finish";
	private static final String KEY_GEAR_DIR_TEMP = "gear.dir.temp";
	private static final String KEY_TEMP_FILES_KEEP_MAX_HOURS = "gear.temp.files.keep.max.hours";
	private static final String KEY_LOG4J2_ENABLE = "gear.log4j2.enable";
	private static final String KEY_CLASSLOADER_LEAK_PREVENTION_ENABLE = "gear.classloader.leak.prevention.enable";
	/**
	 * Public, unlike most keys here, so code outside this class can refer to this key by constant.
	 */
	public static final String KEY_SYSTEM_GC_ON_DESTROY = "gear.system.gc.on.destroy";
	private static final String KEY_SYSTEM_GC_TIMES = "gear.system.gc.times";
	private static final String KEY_SYSTEM_GC_INTERVAL_IN_MILLIS = "gear.system.gc.interval.in.millis";
	public static final String KEY_RUN_FINALIZATION_ON_DESTROY = "gear.run.finalization.on.destroy";
	private static final String KEY_CLEAR_SERVICE_RESPONSE_FAIL_CAUSE = "gear.clear.service.response.fail.cause";
	// 输入Service过滤器
	private static final String KEY_INBOUND_SERVICE_FILTERS = "gear.service.filters.inbound";
	// 输出Service过滤器
	private static final String KEY_OUTBOUND_SERVICE_FILTERS = "gear.service.filters.outbound";
	// 输入Service拦截器
	private static final String KEY_INBOUND_SERVICE_INTERCEPTORS = "gear.service.interceptors.inbound";
	// 输出Service拦截器
	private static final String KEY_OUTBOUND_SERVICE_INTERCEPTORS = "gear.service.interceptors.outbound";
	// Service异常处理器
	private static final String KEY_SERVICE_EXCEPTION_HANDLERS = "gear.service.exception.handlers";
	// 调用Service异常处理器
	private static final String KEY_INVOKE_SERVICE_EXCEPTION_HANDLERS = "gear.invoke.service.exception.handlers";
	// HTTP输入Service过滤器
	private static final String KEY_INBOUND_HTTP_FILTERS = "gear.http.filters.inbound";
	// HTTP输出Service过滤器
	private static final String KEY_OUTBOUND_HTTP_FILTERS = "gear.http.filters.outbound";

	/* ------------------------------------
	 * 变量
	 */
	// 系统名称
	private String systemName;
	// GEAR名称
	private String gearName;
	// JAR文件组ID
	private String groupId;
	// JAR文件ID
	private String artifactId;
	// 版本号
	private String version;
	// 组件包所在包路径（逗号隔开）
	private String basePackages;
	// 默认字符集（缺省UTF-8）
	private String defaultCharset;
	// 等待Service结束时间
	private long timeoutWaitingServiceFinish;
	// 临时文件最大保留时间（单位：小时，缺省72小时）
	private int tempFilesKeepMaxHours;
	// 是否启用log4j2日志系统（缺省true）
	private boolean log4j2Enable = true;
	// 是否启用GEAR ClassLoader泄露防止（缺省true）
	private boolean classloaderLeakPreventionEnable = true;
	// GEAR Destroy时执行系统GC
	private boolean systemGcOnDestroy = false;
	// 系统GC执行次数
	private int systemGcTimes = DEFAULT_SYSTEM_GC_TIMES;
	// 系统GC执行的间隔时间(ms)
	private int systemGcIntervalInMillis = DEFAULT_SYSTEM_GC_INTERVAL_IN_MILLIS;
	// GEAR Destroy时运行 finalization
	private boolean runFinalizationOnDestroy = false;
	// Service失败时清空失败原因
	private boolean clearServiceResponseFailCause = true;
	// 输入Service过滤器
	private List<String> inboundServiceFilters = new ArrayList<String>();
	// 输出Service过滤器
	private List<String> outboundServiceFilters = new ArrayList<String>();
	// 输入Service拦截器
	private List<String> inboundServiceInterceptors = new ArrayList<String>();
	// 输出Service拦截器
	private List<String> outboundServiceInterceptors = new ArrayList<String>();
	// Service异常处理器
	private List<String> serviceExceptionHandlers = new ArrayList<String>();
	// 调用Service异常处理器
	private List<String> invokeServiceExceptionHandlers = new ArrayList<String>();
	// HTTP输入Service过滤器
	private List<String> httpInboundServiceFilters = new ArrayList<String>();
	// HTTP输出Service过滤器
	private List<String> httpOutboundServiceFilters = new ArrayList<String>();

	// Properties
	private Properties properties;

	/////////////////////////////////////////////////////////////////////
	/////////////////// Getter/Setter ///////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 取得Properties
	 * @return Properties
	 */
	public Properties getProperties() {
		// Returns the internal copy itself, not a new one, so an entry later added by
		// setGearDirTemp shows through to anyone already holding it, and a caller's own puts
		// change it too.
		return properties;
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// Constructor /////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 构造函数
	 * @param gearName GEAR名称
	 * @param properties GEAR配置Properties
	 */
	public GearConfigAttrs(String gearName, Properties properties) {
		// Must be set before assign runs, because assign falls back to this name when
		// gear.artifact.id is blank.
		this.gearName = gearName;
		// A fresh Properties keeps the puts made later by this class out of the caller's object;
		// putAll copies only the table entries, so values living in the caller's Properties
		// defaults are seen by assign but not copied here.
		this.properties = new Properties();
		this.properties.putAll(properties);

		// Parses from the caller's object rather than the copy; any IllegalArgumentException or
		// NumberFormatException raised there escapes the constructor, so no partly filled instance
		// is returned.
		assign(properties);
		// Runs after the copy, so a gear.name entry in the input is overwritten by the constructor
		// argument; for example input gear.name=a with argument b leaves b.
		this.properties.put(KEY_GEAR_NAME, this.gearName);
	}

	/**
	 * 设置GEAR临时目录
	 * @param gearDirTemp GEAR临时目录
	 */
	void setGearDirTemp(String gearDirTemp) {
		// Puts straight into the shared copy; a second call replaces the earlier directory.
		// Package-private, so only code in this package can set it.
		properties.put(KEY_GEAR_DIR_TEMP, gearDirTemp);
	}

	/**
	 * 赋值属性
	 * @param properties GEAR配置Properties
	 */
	private void assign(Properties properties) {
		// 系统名称
		systemName = properties.getProperty(KEY_SYSTEM_NAME);
		// hasText is false for null, empty and whitespace-only text, so a key set to spaces counts
		// as missing and fails here.
		if (!StringUtils.hasText(systemName)) {
			throw new IllegalArgumentException("gear.system.name is empty");
		}
		// 版本号
		version = properties.getProperty(KEY_VERSION);
		if (!StringUtils.hasText(version)) {
			throw new IllegalArgumentException("gear.version is empty");
		}
		// JAR文件组ID
		groupId = properties.getProperty(KEY_GROUP_ID);
		if (!StringUtils.hasText(groupId)) {
			throw new IllegalArgumentException("gear.group.id is empty");
		}
		// JAR文件ID
		artifactId = properties.getProperty(KEY_ARTIFACT_ID);
		// Unlike the four required keys, a blank artifact id is not an error: it takes the GEAR
		// name passed to the constructor.
		if (!StringUtils.hasText(artifactId)) {
			artifactId = gearName;
		}
		// 组件包所在包路径（逗号隔开）
		basePackages = properties.getProperty(KEY_BASE_PACKAGES);
		if (!StringUtils.hasText(basePackages)) {
			throw new IllegalArgumentException("gear.base.packages is empty");
		}
		// 字符集
		defaultCharset = properties.getProperty(KEY_DEFAULT_CHARSET);
		if (!StringUtils.hasText(defaultCharset)) {
			// A blank value becomes UTF-8; any other text is kept as given, and no charset lookup
			// happens here.
			defaultCharset = "UTF-8";
		}
		// 等待Service结束时间
		timeoutWaitingServiceFinish = DEFAULT_TIMEOUT_WAITING_SERVICE_FINISH;
		String timeoutWaitingServiceFinishStr = properties.getProperty(KEY_TIMEOUT_WAITING_SERVICE_FINISH);
		if (StringUtils.hasText(timeoutWaitingServiceFinishStr)) {
			// Parsed as an int and then widened to long, so the text must be a whole number within
			// int range or Integer.valueOf throws NumberFormatException out of the constructor.
			int timeoutWaitingServiceFinish = Integer.valueOf(timeoutWaitingServiceFinishStr);
			// Zero or negative values are ignored: "0" keeps the 10000 ms default, while "5000"
			// gives 5000 ms.
			if (timeoutWaitingServiceFinish > 0) {
				this.timeoutWaitingServiceFinish = timeoutWaitingServiceFinish;
			}
		}
		// 临时文件最大保留时间（单位：小时，缺省72小时）
		tempFilesKeepMaxHours = DEFAULT_TEMP_FILES_KEEP_MAX_HOURS;
		String tempFilesKeepMaxHoursStr = properties.getProperty(KEY_TEMP_FILES_KEEP_MAX_HOURS);
		if (StringUtils.hasText(tempFilesKeepMaxHoursStr)) {
			int tempFilesKeepMaxHours = Integer.valueOf(tempFilesKeepMaxHoursStr);
			// Same rule as the timeout: "-1" keeps 72 hours, "24" gives 24.
			if (tempFilesKeepMaxHours > 0) {
				this.tempFilesKeepMaxHours = tempFilesKeepMaxHours;
			}
		}
		// 是否启用log4j2日志系统（缺省true）
		String log4j2EnableStr = properties.getProperty(KEY_LOG4J2_ENABLE, Boolean.TRUE.toString());
		// Boolean.valueOf is true only for "true" in any letter case; an absent key reads as
		// "true", while "yes" or "1" give false.
		log4j2Enable = Boolean.valueOf(log4j2EnableStr);
		// 是否启用GEAR ClassLoader泄露防止（缺省true）
		String classloaderLeakPreventionEnableStr = properties.getProperty(KEY_CLASSLOADER_LEAK_PREVENTION_ENABLE, Boolean.TRUE.toString());
		classloaderLeakPreventionEnable = Boolean.valueOf(classloaderLeakPreventionEnableStr);
		// GEAR Destroy时执行系统GC
		String systemGcOnDestroyStr = properties.getProperty(KEY_SYSTEM_GC_ON_DESTROY, Boolean.TRUE.toString());
		// An absent key reads as "true" here, so the field's initial false lasts only until assign
		// runs; a built instance has true unless the key holds some other text.
		systemGcOnDestroy = Boolean.valueOf(systemGcOnDestroyStr);
		// 系统GC执行次数
		systemGcTimes = DEFAULT_SYSTEM_GC_TIMES;
		String systemGcTimesStr = properties.getProperty(KEY_SYSTEM_GC_TIMES);
		if (StringUtils.hasText(systemGcTimesStr)) {
			int systemGcTimes = Integer.valueOf(systemGcTimesStr);
			// Non-positive counts keep the default of 2; for example "3" means three runs.
			if (systemGcTimes > 0) {
				this.systemGcTimes = systemGcTimes;
			}
		}
		// 系统GC执行的间隔时间(ms)
		systemGcIntervalInMillis = DEFAULT_SYSTEM_GC_INTERVAL_IN_MILLIS;
		String systemGcIntervalInMillisStr = properties.getProperty(KEY_SYSTEM_GC_INTERVAL_IN_MILLIS);
		if (StringUtils.hasText(systemGcIntervalInMillisStr)) {
			int systemGcIntervalInMillis = Integer.valueOf(systemGcIntervalInMillisStr);
			// Non-positive intervals keep the 10 ms default; "50" gives 50 ms between runs.
			if (systemGcIntervalInMillis > 0) {
				this.systemGcIntervalInMillis = systemGcIntervalInMillis;
			}
		}
		// GEAR Destroy时运行 finalization
		String runFinalizationOnDestroyStr = properties.getProperty(KEY_RUN_FINALIZATION_ON_DESTROY, Boolean.TRUE.toString());
		// Like the GC flag, an absent key yields true despite the field starting as false.
		runFinalizationOnDestroy = Boolean.valueOf(runFinalizationOnDestroyStr);
		// Service失败时清空失败原因
		String clearServiceResponseFailCauseStr = properties.getProperty(KEY_CLEAR_SERVICE_RESPONSE_FAIL_CAUSE, Boolean.TRUE.toString());
		// Absent key means true, matching the field's initial value.
		clearServiceResponseFailCause = Boolean.valueOf(clearServiceResponseFailCauseStr);
		// 输入Service过滤器
		String inboundServiceFiltersStr = properties.getProperty(KEY_INBOUND_SERVICE_FILTERS);
		if (StringUtils.hasText(inboundServiceFiltersStr)) {
			// The Set drops duplicate entries before the copy into an ArrayList, so "a,b,a" yields
			// two names. A blank value leaves the empty list from the field initializer, so the
			// getter never returns null.
			inboundServiceFilters = new ArrayList<String>(StringUtils.commaDelimitedListToSet(inboundServiceFiltersStr));
		}
		// 输出Service过滤器
		String outboundServiceFiltersStr = properties.getProperty(KEY_OUTBOUND_SERVICE_FILTERS);
		if (StringUtils.hasText(outboundServiceFiltersStr)) {
			outboundServiceFilters = new ArrayList<String>(StringUtils.commaDelimitedListToSet(outboundServiceFiltersStr));
		}
		// 输入Service拦截器
		String inboundServiceInterceptorsStr = properties.getProperty(KEY_INBOUND_SERVICE_INTERCEPTORS);
		if (StringUtils.hasText(inboundServiceInterceptorsStr)) {
			// Same comma parsing and empty-list fallback as the inbound service filters.
			inboundServiceInterceptors = new ArrayList<String>(StringUtils.commaDelimitedListToSet(inboundServiceInterceptorsStr));
		}
		// 输出Service拦截器
		String outboundServiceInterceptorsStr = properties.getProperty(KEY_OUTBOUND_SERVICE_INTERCEPTORS);
		if (StringUtils.hasText(outboundServiceInterceptorsStr)) {
			outboundServiceInterceptors = new ArrayList<String>(StringUtils.commaDelimitedListToSet(outboundServiceInterceptorsStr));
		}
		// Service异常处理器
		String serviceExceptionHandlerStr = properties.getProperty(KEY_SERVICE_EXCEPTION_HANDLERS);
		if (StringUtils.hasText(serviceExceptionHandlerStr)) {
			// Same parsing; the key name is plural while the local variable is singular.
			serviceExceptionHandlers = new ArrayList<String>(StringUtils.commaDelimitedListToSet(serviceExceptionHandlerStr));
		}
		// 调用Service异常处理器
		String invokeServiceExceptionHandlerStr = properties.getProperty(KEY_INVOKE_SERVICE_EXCEPTION_HANDLERS);
		if (StringUtils.hasText(invokeServiceExceptionHandlerStr)) {
			invokeServiceExceptionHandlers = new ArrayList<String>(StringUtils.commaDelimitedListToSet(invokeServiceExceptionHandlerStr));
		}
		// HTTP输入Service过滤器
		String httpInboundServiceFiltersStr = properties.getProperty(KEY_INBOUND_HTTP_FILTERS);
		if (StringUtils.hasText(httpInboundServiceFiltersStr)) {
			httpInboundServiceFilters = new ArrayList<String>(StringUtils.commaDelimitedListToSet(httpInboundServiceFiltersStr));
		}
		// HTTP输出Service过滤器
		String httpOutboundServiceFiltersStr = properties.getProperty(KEY_OUTBOUND_HTTP_FILTERS);
		if (StringUtils.hasText(httpOutboundServiceFiltersStr)) {
			// Last list key; like the others, a blank value leaves the list empty.
			httpOutboundServiceFilters = new ArrayList<String>(StringUtils.commaDelimitedListToSet(httpOutboundServiceFiltersStr));
		}
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// Override For Object ///////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		// Shows every parsed field but not the Properties copy, so the temp directory set later
		// never appears here.
		return "GearConfigAttrs [systemName=" + systemName
				+ ", gearName=" + gearName
				+ ", groupId=" + groupId
				+ ", artifactId=" + artifactId
				+ ", version=" + version
				+ ", basePackages=" + basePackages
				+ ", defaultCharset=" + defaultCharset
				+ ", timeoutWaitingServiceFinish=" + timeoutWaitingServiceFinish
				+ ", tempFilesKeepMaxHours=" + tempFilesKeepMaxHours
				+ ", log4j2Enable=" + log4j2Enable
				+ ", classloaderLeakPreventionEnable=" + classloaderLeakPreventionEnable
				+ ", systemGcOnDestroy=" + systemGcOnDestroy
				+ ", systemGcTimes=" + systemGcTimes
				+ ", systemGcIntervalInMillis=" + systemGcIntervalInMillis
				+ ", runFinalizationOnDestroy=" + runFinalizationOnDestroy
				+ ", clearServiceResponseFailCause=" + clearServiceResponseFailCause
				+ ", inboundServiceFilters=" + inboundServiceFilters
				+ ", outboundServiceFilters=" + outboundServiceFilters
				+ ", inboundServiceInterceptors=" + inboundServiceInterceptors
				+ ", outboundServiceInterceptors=" + outboundServiceInterceptors
				+ ", serviceExceptionHandlers=" + serviceExceptionHandlers
				+ ", invokeServiceExceptionHandlers=" + invokeServiceExceptionHandlers
				+ ", httpInboundServiceFilters=" + httpInboundServiceFilters
				+ ", httpOutboundServiceFilters=" + httpOutboundServiceFilters + "]";
	}

	/////////////////////////////////////////////////////////////////////
	/////////////////// Getters /////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////

	/**
	 * 取得系统名称
	 * @return 系统名称
	 */
	public String getSystemName() {
		return systemName;
	}

	/**
	 * 取得GEAR名称
	 * @return GEAR名称
	 */
	public String getGearName() {
		return gearName;
	}

	/**
	 * 取得组ID
	 * @return 组ID
	 */
	public String getGroupId() {
		return groupId;
	}

	/**
	 * 取得ArtifactId
	 * @return ArtifactId
	 */
	public String getArtifactId() {
		return artifactId;
	}

	/**
	 * 取得组件版本号
	 * @return 组件版本号
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * 取得组件包路径
	 * @return 组件包路径
	 */
	public String getBasePackages() {
		return basePackages;
	}

	/**
	 * 取得缺省字符集
	 * @return 缺省字符集
	 */
	public String getDefaultCharset() {
		return defaultCharset;
	}

	/**
	 * 取得Service运行超时时间
	 * @return Service运行超时时间
	 */
	public long getTimeoutWaitingServiceFinish() {
		// In milliseconds; 10000 unless a positive value was configured.
		return timeoutWaitingServiceFinish;
	}

	/**
	 * 临时文件保留的最大小时数
	 * @return 临时文件保留的最大小时数
	 */
	public int getTempFilesKeepMaxHours() {
		// In hours; 72 unless a positive value was configured.
		return tempFilesKeepMaxHours;
	}

	/**
	 * 是否启用log4j2日志
	 * @return 是否启用log4j2日志
	 */
	public boolean isLog4j2Enable() {
		return log4j2Enable;
	}

	/**
	 * 是否启用GEAR ClassLoader泄露防止
	 * @return 是否启用GEAR ClassLoader泄露防止
	 */
	public boolean isClassloaderLeakPreventionEnable() {
		return classloaderLeakPreventionEnable;
	}

	/**
	 * 是否销毁GEAR时执行系统GC操作
	 * @return 是否销毁GEAR时执行系统GC操作
	 */
	public boolean isSystemGcOnDestroy() {
		return systemGcOnDestroy;
	}

	/**
	 * 取得系统GC执行次数
	 * @return 系统GC执行次数
	 */
	public int getSystemGcTimes() {
		// Always at least 1, since non-positive input keeps the default of 2.
		return systemGcTimes;
	}

	/**
	 * 取得系统GC执行的间隔时间(ms)
	 * @return 系统GC执行的间隔时间(ms)
	 */
	public int getSystemGcIntervalInMillis() {
		return systemGcIntervalInMillis;
	}

	/**
	 * 销毁GEAR时是否运行finalization
	 * @return 销毁GEAR时是否运行finalization
	 */
	public boolean isRunFinalizationOnDestroy() {
		return runFinalizationOnDestroy;
	}

	/**
	 * Service失败时是否清空失败原因
	 * @return Service失败时是否清空失败原因
	 */
	public boolean isClearServiceResponseFailCause() {
		return clearServiceResponseFailCause;
	}

	/**
	 * 取得输入Service过滤器
	 * @return 输入Service过滤器
	 */
	public List<String> getInboundServiceFilters() {
		// Returns the live list, not a copy; adding to it changes what every later caller sees.
		return inboundServiceFilters;
	}

	/**
	 * 取得输出Service过滤器
	 * @return 输出Service过滤器
	 */
	public List<String> getOutboundServiceFilters() {
		return outboundServiceFilters;
	}

	/**
	 * 取得输入Service拦截器
	 * @return 输入Service拦截器
	 */
	public List<String> getInboundServiceInterceptors() {
		return inboundServiceInterceptors;
	}

	/**
	 * 取得输出Service拦截器
	 * @return 输出Service拦截器
	 */
	public List<String> getOutboundServiceInterceptors() {
		return outboundServiceInterceptors;
	}

	/**
	 * 取得HTTP输入Service过滤器
	 * @return HTTP输入Service过滤器
	 */
	public List<String> getHttpInboundServiceFilters() {
		return httpInboundServiceFilters;
	}

	/**
	 * 取得HTTP输出Service过滤器
	 * @return HTTP输出Service过滤器
	 */
	public List<String> getHttpOutboundServiceFilters() {
		return httpOutboundServiceFilters;
	}

	/**
	 * 取得Service异常处理器
	 * @return Service异常处理器
	 */
	public List<String> getServiceExceptionHandlers() {
		return serviceExceptionHandlers;
	}

	/**
	 * 取得调用Service异常处理器
	 * @return 调用Service异常处理器
	 */
	public List<String> getInvokeServiceExceptionHandlers() {
		// Like the other list getters, returns the internal list, empty when the key was blank.
		return invokeServiceExceptionHandlers;
	}
}
