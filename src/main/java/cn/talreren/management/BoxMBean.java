/*
 * JMX operations of a box, which BoxLauncher registers as a standard MBean. They start, stop and
 * restart the box and its gears, query gears, systems and services, and mark them as accessible.
 * They also export and invoke services, run health checks and take thread, heap and
 * system-property dumps.
 */
package cn.talreren.management;

import cn.talreren.exception.LOSExportException;
import cn.talreren.exception.LifecycleException;

/**
 * box 的 JMX 管理接口
 */
public interface BoxMBean {

	void startGear(String gearName);

	void stopGear(String gearName);

	void restartGear(String gearName);

	void startBox();

	void stopBox();

	void restartBox();

	/**
	 * Query results come back as single strings, so any JMX client can read them without these
	 * classes on its class path.
	 */
	String getGearNamesInSystem(String systemName);

	String getGearNames();

	String getServiceNamesLike(String regex);

	String getSystemNames();

	String getServiceNamesInGear(String gearName, String regex);

	String getGearNameByService(String serviceName);

	String getSystemNameByService(String serviceName);

	String getServiceNamesInSystem(String systemName, String regex);

	String getServiceDetail(String serviceName);

	void markBoxCanBeAccess(String canBeAccess);

	void markGearCanBeAccess(String gearName, String canBeAccess);

	void markServiceCanBeAccess(String serviceName, String canBeAccess);

	void markSystemCanBeAccess(String systemName, String canBeAccess);

	void startGears(String gearNames) throws LifecycleException;

	void stopGears(String gearNames) throws LifecycleException;

	void restartGears(String gearNames) throws LifecycleException;

	/**
	 * Getters without arguments, such as this and getGearNames, are exposed by standard MBean
	 * rules as read-only attributes, for example BoxStatus; getters with arguments stay
	 * operations.
	 */
	String getBoxStatus();

	String getBoxDetail();

	String getGearStatus(String gearName);

	String getGearDetail(String gearName);

	String getGearsStatus(String gearNames);

	String getSystemNameByGear(String gearName);

	void exportService(String serviceName) throws LOSExportException;

	void unexportService(String serviceName);

	String invokeService(String serviceName, String jsonParams);

	String invokeProcessMonitorService(String gearName, String methodName, String params) throws Exception;

	void startHealthCheckService();

	void stopHealthCheckService();

	void forceStopBox(String passwd, boolean doThreadDump, boolean doHeapDump);

	void doThreadDump();

	void doHeapDump();

	void doSystemPropertiesDump();

}
