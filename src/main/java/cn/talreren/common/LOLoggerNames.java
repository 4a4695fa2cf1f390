/*
 * Logger names for lifecycle and performance logging, shared as constants.
 */
package cn.talreren.common;

public class LOLoggerNames {
	public static final String LIFECYCLE = "lo.lifecycle.logger";
	public static final String PERFORMANCE = "lo.performance.logger";
}
