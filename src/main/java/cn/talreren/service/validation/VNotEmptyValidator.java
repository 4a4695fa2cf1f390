package cn.talreren.service.validation;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Not empty validator
 * 
 *
 */
public class VNotEmptyValidator {

	/**
	 * Validate VNotEmpty<br />
	 * 
	 * @param vNotEmpty
	 * @param value
	 * @return
	 */
	public static boolean validateVNotEmpty(VNotEmpty vNotEmpty, Object value) {

		// null value
		if (value == null) {
			return false;
		}

		// not null value, and pass
		if (value instanceof String) {
			// Only length zero fails. A whitespace-only string such as " " passes.
			if (((String) value).length() == 0)
				return false;
		} else if (value instanceof Number || value instanceof Boolean) {
			// Numbers and booleans always pass
		} else if (value instanceof Collection<?>) {

			if (((Collection<?>) value).size() == 0)
				return false;

		} else if (value instanceof Map<?, ?>) {

			if (((Map<?, ?>) value).size() == 0)
				return false;

		} else if (isArray(value)) {

			// Covers primitive arrays too, e.g. an empty int[] fails.
			if (Array.getLength(value) == 0)
				return false;

		}

		// Any other non-null type, e.g. a Date, always passes.
		return true;
	}

	/**
	 * 判断是不是数组
	 * 
	 * @param o
	 * @return
	 */
	private static boolean isArray(Object o) {
		Class<?> clz = o.getClass();
		return clz.isArray();
	}
}
