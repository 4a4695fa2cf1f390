/*
 * Thin wrappers over SLF4J; debug checks isDebugEnabled first, so a disabled level skips the
 * logger call.
 */
package cn.talreren.common.util;

import org.slf4j.Logger;

public class LogUtil {

	public static void debug(Logger logger, String format, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(format, args);
		}
	}

	public static void warn(Logger logger, String message) {
		logger.warn(message);
	}

	public static void warn(Logger logger, Throwable throwable, String message) {
		logger.warn(message, throwable);
	}
}
