/*
 * Static helpers shared across the box: the manual-mode flag kept in a system property, swapping
 * the thread context class loader, and a sleep that keeps the interrupt. It also has list and
 * array set operations that keep order, and a parser for comma-separated key=value text.
 */
package cn.talreren.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommonUtils {

	/**
	 * 系统属性：为 true 时 gear 的 jar 不从 maven 下载，直接使用 classpath（手动模式）
	 */
	public static final String KEY_IS_MANUAL = "IsManual";

	private static final String PROPERTIES_SEPARATOR = ",";

	private static final String KEY_VALUE_SEPARATOR = "=";

	public static boolean isManual() {
		// A missing property, or any value other than true in any case, means not manual.
		return Boolean.parseBoolean(System.getProperty(KEY_IS_MANUAL));
	}

	public static void setManualModel(boolean manual) {
		System.setProperty(KEY_IS_MANUAL, String.valueOf(manual));
	}

	/**
	 * 设置当前线程的 context classloader
	 * @return 原来的 context classloader
	 */
	public static ClassLoader overrideThreadContextClassLoader(ClassLoader classLoader) {
		Thread currentThread = Thread.currentThread();
		ClassLoader old = currentThread.getContextClassLoader();
		currentThread.setContextClassLoader(classLoader);
		// A caller passes the returned loader back here to restore the previous context loader.
		return old;
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Re-sets the interrupt flag so callers still see the interruption; the sleep just
			// ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 两个列表包含的元素相同（不计顺序与重复）
	 */
	public static boolean contentEquals(List<String> list1, List<String> list2) {
		if (list1 == null || list2 == null) {
			return list1 == list2;
		}
		// Sets ignore order and repeats, so [a,b,a] equals [b,a]. Two nulls are equal; a single
		// null is not.
		return new LinkedHashSet<String>(list1).equals(new LinkedHashSet<String>(list2));
	}

	/**
	 * 去除列表中的重复元素（保持顺序），直接修改传入的列表
	 */
	public static <T> List<T> removeDuplicated(List<T> list) {
		List<T> distinct = new ArrayList<T>(new LinkedHashSet<T>(list));
		// The list passed in must be modifiable; it is rewritten in first-seen order and returned.
		list.clear();
		list.addAll(distinct);
		return list;
	}

	public static <T> List<T> removeDuplicated(T[] array) {
		// Copies into an ArrayList because a list from Arrays.asList cannot be cleared.
		return removeDuplicated(new ArrayList<T>(Arrays.asList(array)));
	}

	/**
	 * 两个数组共有的元素
	 */
	public static List<String> intersection(String[] array1, String[] array2) {
		// Keeps array1's order with each element once: [a,b,a] with [a,c] gives [a].
		List<String> result = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(array1)));
		result.retainAll(Arrays.asList(array2));
		return result;
	}

	/**
	 * "k1=v1,k2=v2" 转为 Map，空串返回空 Map
	 */
	public static Map<String, String> fromStringToMap(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : StringUtils.split(StringUtils.defaultString(text), PROPERTIES_SEPARATOR)) {
			// Empty tokens and blank keys are dropped, and later duplicates overwrite earlier
			// ones. An entry without = gets an empty value, so "a, b = 2" gives a="" and b="2".
			String key = StringUtils.trimToNull(StringUtils.substringBefore(entry, KEY_VALUE_SEPARATOR));
			if (key != null) {
				map.put(key, StringUtils.trim(StringUtils.substringAfter(entry, KEY_VALUE_SEPARATOR)));
			}
		}
		return map;
	}
}
