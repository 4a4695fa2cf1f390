/*
 * Logs and requests JVM-wide garbage collection and finalization for a gear being destroyed,
 * tagging each log line with the gear name.
 */
package cn.talreren.classloader.leak.prevention;

import cn.talreren.common.LOLoggerNames;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gear 销毁时的 System.gc() 与 Runtime.runFinalization()。<br>
 */
public class CleanUpUtils {

	private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	public static void gc(String gearName, int times) {
		// With times 3 the log shows 1/3, 2/3 and 3/3; zero or a negative count does nothing.
		for (int i = 0; i < times; i++) {
			lifecycleLogger.info("#{}#, System.gc() {}/{}.", gearName, i + 1, times);
			System.gc();
		}
	}

	@SuppressWarnings("deprecation")
	public static void runFinalization(String gearName) {
		lifecycleLogger.info("#{}#, Runtime.runFinalization().", gearName);
		Runtime.getRuntime().runFinalization();
	}
}
