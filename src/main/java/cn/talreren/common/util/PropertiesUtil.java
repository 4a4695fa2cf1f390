/*
 * Builds java.util.Properties from text in properties-file format and reads int, long and boolean
 * values from them. The toProperties overloads differ in which side wins. Loading into an existing
 * object lets the text overwrite the keys it names. The (String, Properties) form lets the given
 * object overwrite keys found in the text but adds none of its other keys.
 */
package cn.talreren.common.util;

import cn.talreren.exception.LOException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class PropertiesUtil {

	/**
	 * String 转 Properties
	 */
	public static Properties toProperties(String s) throws LOException {
		return toProperties(null, s);
	}

	/**
	 * String 转 Properties
	 * 
	 * 注：字符串中不含有的Properties属性保持不变
	 */
	public static Properties toProperties(Properties p, String s) throws LOException {
		if (p == null) {
			p = new Properties();
		}
		try {
			// Null, empty or blank text loads nothing and returns p unchanged, or an empty
			// Properties when p was null.
			if (StringUtils.hasText(s)) {
				p.load(new StringReader(s));
			}
			return p;
		} catch (IOException e) {
			throw new LOException(e);
		}
	}

	/**
	 * String 转 Properties，并以 p 中同名属性的值覆盖
	 * 
	 * 注：p 中不含有的属性保留字符串中的值
	 */
	public static Properties toProperties(String s, Properties p) throws LOException {
		Properties properties = toProperties(s);
		for (Map.Entry<Object, Object> e : properties.entrySet()) {
			if (e.getKey() instanceof String) {
				String key = (String) e.getKey();
				// Only keys parsed from s are visited; for s "a=1\nb=2" and p holding a=9 and c=3,
				// the result holds a=9 and b=2 but no c.
				if (p.containsKey(key)) {
					e.setValue(p.get(key));
				}
			}
		}
		return properties;
	}

	/**
	 * Properties 中的整数值
	 */
	public static int getInt(Properties p, String key) {
		// A missing key gives null, so trim throws NullPointerException; a non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(p.getProperty(key).trim());
	}

	public static long getLong(Properties p, String key) {
		return Long.parseLong(p.getProperty(key).trim());
	}

	/**
	 * Properties 中的布尔值，缺少时为 false
	 */
	public static boolean getBoolean(Properties p, String key) {
		// String.valueOf turns a missing value into the text "null", which parses as false; only
		// "true", in any letter case, gives true.
		return Boolean.parseBoolean(String.valueOf(p.getProperty(key)).trim());
	}
}
