/*
 * Checks VDate fields by turning the value into epoch milliseconds and comparing it with the
 * optional min and max bounds. Date and Joda DateTime values are converted directly. Any other
 * value is parsed as text with the annotation's pattern. Parsed bounds are cached in two static
 * maps that all callers share, so each bound string is parsed only once per pattern.
 */
package cn.talreren.service.validation;

import cn.talreren.common.util.DateUtil;
import cn.talreren.exception.DateFormatException;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Date validator
 * 
 *
 */
public class VDateValidator {

	// <pattern|min, min-date-time>
	private static ConcurrentHashMap<String, Long> minMap = new ConcurrentHashMap<String, Long>();

	// <pattern|max, max-date-time>
	private static ConcurrentHashMap<String, Long> maxMap = new ConcurrentHashMap<String, Long>();

	/**
	 * Validate VDate
	 * 
	 * @param vDate
	 * @param value
	 * @return
	 */
	public static boolean validate(VDate vDate, Object value) {

		// -1 marks a value that could not be parsed, so the method returns false instead of
		// comparing.
		long v = -1;
		if (value instanceof Date) {
			v = ((Date) value).getTime();
		} else if (value instanceof DateTime) {
			v = ((DateTime) value).toDate().getTime();
		} else {
			String pattern = vDate.pattern();
			// For example, with the default pattern the text "12:00" fails to parse, so v stays -1
			// and the field is rejected.
			v = parseDateTime(value, pattern);
		}

		// Parse value successfully
		if (v != -1) {

			// Validate min/max date
			if (vDate.min() != null && !vDate.min().trim().isEmpty()) {
				String minDateStr = vDate.min().trim();
				// the same bound text parses differently with another pattern
				String minKey = vDate.pattern() + "|" + minDateStr;
				Long minV = minMap.get(minKey);
				// putIfAbsent followed by get means that if two threads parse the same bound at
				// once, both use whichever result was stored first.
				if (minV == null) {
					minMap.putIfAbsent(minKey, parseDateTime(minDateStr, vDate.pattern()));
					minV = minMap.get(minKey);
				}
				// An unparsable bound is cached as -1, so every later validation against this
				// annotation throws again rather than silently passing.
				if (minV == -1) {
					throw new IllegalArgumentException("min date #" + minDateStr + "# does not match pattern #" + vDate.pattern() + "#");
				}

				// The bounds are inclusive: a value equal to min or max is accepted.
				if (v < minV) {
					return false;
				}
			}

			if (vDate.max() != null && !vDate.max().trim().isEmpty()) {
				String maxDateStr = vDate.max().trim();
				String maxKey = vDate.pattern() + "|" + maxDateStr;
				Long maxV = maxMap.get(maxKey);
				if (maxV == null) {
					maxMap.putIfAbsent(maxKey, parseDateTime(maxDateStr, vDate.pattern()));
					maxV = maxMap.get(maxKey);
				}
				if (maxV == -1) {
					throw new IllegalArgumentException("max date #" + maxDateStr + "# does not match pattern #" + vDate.pattern() + "#");
				}

				if (v > maxV) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Parse the value to milliseconds, -1 if it can not be parsed.
	 * 
	 * @param value
	 * @param pattern
	 * @return
	 */
	private static long parseDateTime(Object value, String pattern) {
		long v = -1;
		if (pattern == null) {
			pattern = VDate.DEFAULT_PATTERN;
		}
		try {
			// DateUtil failures are swallowed here, so this method never throws a
			// DateFormatException and reports failure only through the -1 result.
			v = DateUtil.getDate(value.toString(), pattern).getTime();
		} catch (DateFormatException e) {
			// Do-not-care
		}
		return v;
	}
}
