/*
 * Recursively turns an object graph into plain maps and lists. Simple values, files and primitive
 * arrays come back unchanged. Maps keep their keys with converted values, and collections and
 * object arrays become lists. Any other object becomes a LinkedHashMap from each readable property
 * name to its converted value, in descriptor order.
 */
package cn.talreren.common.beanutils;

import cn.talreren.exception.BeanUtilsException;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * bean 转 Map：bean 的可读属性逐层转为 Map，集合与数组转为 List，简单值（数字、字符串、日期、枚举等）与 File 原样保留
 */
public class BeanToMap {

	public static Object toMap(Object object) throws BeanUtilsException {
		if (object == null || BeanUtils.isSimpleValueType(object.getClass()) || object instanceof File) {
			return object;
		}
		if (object instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
				map.put(e.getKey(), toMap(e.getValue()));
			}
			return map;
		}
		if (object instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object element : (Collection<?>) object) {
				list.add(toMap(element));
			}
			return list;
		}
		if (object.getClass().isArray()) {
			// An int[] stays an int[]; only object arrays are walked.
			if (object.getClass().getComponentType().isPrimitive()) {
				return object;
			}
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(object); i++) {
				list.add(toMap(Array.get(object, i)));
			}
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Descriptors come from BeanMetaDataRegistCenter, so class is never a key; write-only
		// properties are skipped.
		for (PropertyDescriptor pd : BeanMetaDataRegistCenter.getPropertyDescriptors(object.getClass())) {
			Method reader = pd.getReadMethod();
			if (reader == null) {
				continue;
			}
			try {
				map.put(pd.getName(), toMap(reader.invoke(object)));
			} catch (ReflectiveOperationException e) {
				throw new BeanUtilsException("fail to read property " + pd.getName() + " of " + object.getClass().getName(), e);
			}
		}
		return map;
	}
}
