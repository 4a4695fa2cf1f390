/*
 * Formats and parses dates with Joda-Time patterns. It turns Joda's IllegalArgumentException, for
 * a bad pattern or for text that does not match, into DateFormatException.
 */
package cn.talreren.common.util;

import cn.talreren.exception.DateFormatException;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtil {

	public static final String COMPACT_DATE_TIME_PATTERN = "yyyyMMddHHmmssSSS";

	/**
	 * 当前时间，格式 yyyyMMddHHmmssSSS
	 */
	public static String printNowCompactDateTime() throws DateFormatException {
		// Gives 17 digits: year, month, day, hour, minute, second and millisecond, in the default
		// time zone.
		return print(new DateTime(), COMPACT_DATE_TIME_PATTERN);
	}

	public static String print(DateTime dateTime, String pattern) throws DateFormatException {
		try {
			return DateTimeFormat.forPattern(pattern).print(dateTime);
		} catch (IllegalArgumentException e) {
			throw new DateFormatException("invalid date pattern: " + pattern, e);
		}
	}

	/**
	 * 按 pattern 严格解析日期
	 */
	public static Date getDate(String value, String pattern) throws DateFormatException {
		try {
			// parseDateTime rejects text with characters left over after the pattern.
			return DateTimeFormat.forPattern(pattern).parseDateTime(value).toDate();
		} catch (IllegalArgumentException e) {
			throw new DateFormatException("date #" + value + "# does not match pattern #" + pattern + "#", e);
		}
	}
}
