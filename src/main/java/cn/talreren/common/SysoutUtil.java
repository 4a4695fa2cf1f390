/*
 * Writes single-line log records straight to the standard streams without a logging framework.
 * Each public method builds its text through getLogMsg with a fixed level name and prints it.
 * Overloads taking a Throwable also print its stack trace right after the line, on the same
 * stream.
 */
package cn.talreren.common;

import org.joda.time.DateTime;

public class SysoutUtil {

	/**
	 * Seven slots filled in order: time, level, thread name, thread id, simple class name, ndc,
	 * message.
	 */
	private static final String LOG_PATTERN = "%s %s [%s][%s][%s][{%s}] - %s";

	private static final String LEVEL_DEBUG = "DEBUG";
	private static final String LEVEL_INFO = "INFO";
	private static final String LEVEL_WARN = "WARN";
	private static final String LEVEL_ERROR = "ERROR";
	private static final String LEVEL_FATAL = "FATAL";

	public static void debug(String msg, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_DEBUG);
		System.out.println(logMsg);
	}

	public static void info(String msg, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_INFO);
		System.out.println(logMsg);
	}

	public static void warn(String msg, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_WARN);
		System.out.println(logMsg);
	}

	/**
	 * Unlike the error and fatal overloads with a Throwable, this one writes to System.out; a null
	 * t throws NullPointerException after the line is printed.
	 */
	public static void warn(String msg, Throwable t, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_WARN);
		System.out.println(logMsg);

		t.printStackTrace(System.out);
	}

	public static void error(String msg, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_ERROR);
		System.out.println(logMsg);
	}

	/**
	 * Line and stack trace share System.err so they stay adjacent.
	 */
	public static void error(String msg, Throwable t, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_ERROR);
		System.err.println(logMsg);

		t.printStackTrace(System.err);
	}

	public static void fatal(String msg, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_FATAL);
		System.out.println(logMsg);
	}

	public static void fatal(String msg, Throwable t, Class<?> clazz) {
		String logMsg = getLogMsg(msg, clazz, LEVEL_FATAL);
		System.err.println(logMsg);

		t.printStackTrace(System.err);
	}

	private static String getLogMsg(String msg, Class<?> clazz, String level) {

		// A null clazz throws NullPointerException here, before anything is printed.
		String className = clazz.getSimpleName();

		String time = DateTime.now().toString("yyyy-MM-dd HH:mm:ss.SSS");

		String threadName = Thread.currentThread().getName();

		String threadId = String.valueOf(Thread.currentThread().getId());

		// Always empty, so every line shows "{}" in that slot.
		String ndc = "";

		return String.format(LOG_PATTERN, time, level, threadName, threadId, className, ndc, msg);
	}

}
