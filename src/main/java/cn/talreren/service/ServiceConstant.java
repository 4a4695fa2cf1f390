package cn.talreren.service;

import java.util.regex.Pattern;

/**
 * Contains all constants used by service module.
 * 
 *
 */
public class ServiceConstant {

	/**
	 * Key of the return value.
	 */
	public static String RETURN_VALUE = "LO_ReturnValue";

	/**
	 * Performance log call type: Call in
	 */
	public static String CALLTYPE_IN = "CallIn";

	/**
	 * <p>
	 * Performance log call type: Call out total.
	 * </p>
	 * <p>
	 * This type means the total cost of calling a service, containing
	 * {@link #CALLTYPE_OUT_SERVICE} and {@link #CALLTYPE_OUT_PROTOCOL}. Formula:
	 * {@link #CALLTYPE_OUT_SERVICE} + {@link #CALLTYPE_OUT_PROTOCOL}.
	 * </p>
	 */
	public static String CALLTYPE_OUT_TOTAL = "CallOutTotal";

	/**
	 * Performance log call type: Call out service
	 */
	public static String CALLTYPE_OUT_SERVICE = "CallOutService";

	/**
	 * Performance log call type: Call out protocol
	 */
	public static String CALLTYPE_OUT_PROTOCOL = "CallOutProtocol";

	/**
	 * Performance log pattern including RID.
	 */
	public static String PERFORMANCE_LOG_PATTERN = "--##--CallType:%s,ServiceName:%s,Cost(micros):%d,RId:%s--##--";

	/**
	 * Performance log pattern including protocol information.
	 */
	public static String PERFORMANCE_LOG_PATTERN_PROTOCOL = "--##--CallType:%s,ServiceName:%s,Cost(micros):%d,Protocol:%s--##--";

	/**
	 * Divisor that transforms nano seconds to micro seconds.
	 */
	public static final long PERFORMANCE_TIME_DIVIDEND = 1000;

	/**
	 * <p>
	 * Regular expression of LOS service name
	 * </p>
	 * <p>
	 * A valid LOS service name should contain only alphanumerics, hyphen("-"),
	 * dot(".") or underline("_"), e.g. xxx-xxx-xxx
	 * </p>
	 */
	public static final Pattern PATTERN_LOS_NAME = Pattern.compile("[\\w-.]+");

	/**
	 * <p>
	 * Regular expression of service name from client: any non-whitespace
	 * characters.
	 * </p>
	 */
	public static final Pattern PATTERN_LOSCLIENT_CALLEE_NAME = Pattern.compile("\\S+");

	/**
	 * <p>
	 * Regular expression of service caller from client: at least three
	 * non-whitespace parts separated by dots.
	 * </p>
	 */
	public static final Pattern PATTERN_LOSCLIENT_CALLER_NAME = Pattern.compile("\\S+\\.\\S+\\.\\S+");
}
