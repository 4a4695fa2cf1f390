/*
 * Builds a bean from a map by writing each key that names a writable property; Spring's
 * BeanWrapper converts the values. toBean and convert call each other, so a nested map becomes a
 * bean of the property's type and a collection is converted element by element. ignoreInvalid
 * chooses whether a failing property is skipped or raised as BeanUtilsException.
 */
package cn.talreren.common.beanutils;

import cn.talreren.exception.BeanUtilsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.convert.TypeDescriptor;

/**
 * Map 转 bean：按属性名写入 bean 的可写属性（类型由 Spring BeanWrapper 转换），嵌套的 Map 转为属性类型的 bean，
 * Map 的列表转为元素类型的 bean 列表；Map 中 bean 没有的属性被忽略
 */
public class MapToBean {

	/**
	 * @param type bean 类型，为 Map 时直接返回 map
	 * @param map 属性值
	 * @param ignoreInvalid true：无法转换的属性值被跳过；false：抛出 BeanUtilsException
	 * @param ignoreProperties 不写入的属性名，可为 null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T toBean(Class<T> type, Map<?, ?> map, boolean ignoreInvalid, String[] ignoreProperties) throws BeanUtilsException {
		if (map == null) {
			return null;
		}
		// If the map already is an instance of type, for example when type is Map, the same map
		// object is returned.
		if (type.isInstance(map)) {
			return (T) map;
		}
		T bean;
		try {
			// type needs a constructor that BeanUtils can call; if it fails, a BeanUtilsException
			// is thrown even when ignoreInvalid is true.
			bean = BeanUtils.instantiateClass(type);
		} catch (BeansException e) {
			throw new BeanUtilsException("fail to instantiate " + type.getName(), e);
		}
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		List<String> ignored = ignoreProperties == null ? null : Arrays.asList(ignoreProperties);
		for (Map.Entry<?, ?> e : map.entrySet()) {
			// Keys are matched through String.valueOf, so a null key is looked up as "null".
			String name = String.valueOf(e.getKey());
			// Ignored names and names that are not writable properties are skipped without error.
			if ((ignored != null && ignored.contains(name)) || !wrapper.isWritableProperty(name)) {
				continue;
			}
			try {
				Object value = convert(wrapper.getPropertyTypeDescriptor(name), e.getValue(), ignoreInvalid);
				wrapper.setPropertyValue(name, value);
			} catch (BeansException | BeanUtilsException ex) {
				if (!ignoreInvalid) {
					throw new BeanUtilsException("fail to set property " + name + " of " + type.getName() + " to " + e.getValue(), ex);
				}
			}
		}
		return bean;
	}

	private static Object convert(TypeDescriptor target, Object value, boolean ignoreInvalid) throws BeanUtilsException {
		if (value == null || target == null) {
			return value;
		}
		// Only a map bound for a bean-like type is recursed into. Targets that are maps, simple
		// values or Object keep the map itself.
		if (value instanceof Map && !target.isMap() && !BeanUtils.isSimpleValueType(target.getType()) && target.getType() != Object.class) {
			return toBean(target.getType(), (Map<?, ?>) value, ignoreInvalid, null);
		}
		TypeDescriptor elementType = target.getElementTypeDescriptor();
		// A collection becomes an ArrayList of converted elements. The wrapper then turns it into
		// the property's own collection or array type.
		if (value instanceof Collection && elementType != null) {
			List<Object> list = new ArrayList<Object>();
			for (Object element : (Collection<?>) value) {
				list.add(convert(elementType, element, ignoreInvalid));
			}
			return list;
		}
		return value;
	}
}
