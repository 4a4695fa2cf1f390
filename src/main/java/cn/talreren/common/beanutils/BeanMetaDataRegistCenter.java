/*
 * Caches Spring property descriptors per class, without the class property; BeanToMap and
 * MapToBean share this cache. Entries can be dropped all at once or by class loader when a gear
 * unloads.
 */
package cn.talreren.common.beanutils;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.CachedIntrospectionResults;

/**
 * MapToBean / BeanToMap 使用的 bean 元数据（可读写属性）缓存，gear 卸载时按其 ClassLoader 清除
 */
public class BeanMetaDataRegistCenter {

	private static final Map<Class<?>, PropertyDescriptor[]> descriptors = new ConcurrentHashMap<Class<?>, PropertyDescriptor[]>();

	static PropertyDescriptor[] getPropertyDescriptors(Class<?> type) {
		// computeIfAbsent builds each class's array once, and later lookups return the same array.
		return descriptors.computeIfAbsent(type, k -> {
			List<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();
			for (PropertyDescriptor pd : BeanUtils.getPropertyDescriptors(k)) {
				if (!"class".equals(pd.getName())) {
					list.add(pd);
				}
			}
			return list.toArray(new PropertyDescriptor[0]);
		});
	}

	public static void clearAll() {
		descriptors.clear();
	}

	/**
	 * 清除由 classLoader 或其子加载器加载的类的元数据
	 */
	public static void clearByClassLoader(ClassLoader classLoader) {
		// Also clears Spring's own introspection cache for the loader, because
		// BeanUtils.getPropertyDescriptors fills that cache.
		descriptors.keySet().removeIf(type -> isLoadedBy(type.getClassLoader(), classLoader));
		CachedIntrospectionResults.clearClassLoader(classLoader);
	}

	private static boolean isLoadedBy(ClassLoader loader, ClassLoader classLoader) {
		// Walks up the parent chain from the class's loader, so classes from child loaders match
		// too. A bootstrap class has a null loader and never matches.
		for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
			if (cl == classLoader) {
				return true;
			}
		}
		return false;
	}
}
