/*
 * Reflection helpers that look up declared fields and methods, read, write or invoke them, and
 * check ClassLoader ancestry. Null lookup arguments give null, and a null Field or Method makes
 * the access methods return null or do nothing, so a lookup result can be passed straight in.
 * Checked reflection exceptions are rethrown wrapped in RuntimeException. The access methods open
 * a non-accessible member only for the call and then restore its flag.
 */
package cn.talreren.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射工具类
 *
 */
public class LOReflectionUtils {

	public static boolean isSameOrDescendantsOf(ClassLoader thisOne, ClassLoader thatOne) {

		if (thisOne == null || thatOne == null) {
			return false;
		}

		// Walks up the parent chain from thisOne, so true means thatOne is thisOne itself or one
		// of its ancestors; a null parent ends the walk.
		for (ClassLoader cl = thisOne; cl != null; cl = cl.getParent()) {
			if (cl == thatOne) {
				return true;
			}
		}
		return false;
	}

	public static Field getDeclaredField(Class<?> clazz, String fieldName) {
		if (clazz == null || fieldName == null) {
			return null;
		}

		try {
			// Only fields declared on clazz itself are found, not inherited ones.
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Field getDeclaredField(ClassLoader classLoader, String fullClassName, String fieldName) {
		if (classLoader == null || fullClassName == null || fieldName == null) {
			return null;
		}

		Class<?> clazz = null;
		try {
			clazz = classLoader.loadClass(fullClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return getDeclaredField(clazz, fieldName);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getFieldValue(Field field, Object obj) {
		if (field == null) {
			return null;
		}

		T value = null;
		try {
			boolean accessible = field.isAccessible();
			if (!accessible) {
				field.setAccessible(true);
			}
			// The cast is unchecked, so a wrong T fails only where the caller uses the value; obj
			// may be null for a static field.
			value = (T) field.get(obj);
			if (!accessible) {
				field.setAccessible(false);
			}
			return value;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void setFieldValue(Field field, Object obj, Object value) {
		if (field == null) {
			return;
		}

		try {
			boolean accessible = field.isAccessible();
			if (!accessible) {
				field.setAccessible(true);
			}
			field.set(obj, value);
			if (!accessible) {
				field.setAccessible(false);
			}
			return;
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		if (clazz == null || methodName == null) {
			return null;
		}

		Method method = null;
		try {
			// As with fields, only methods declared on clazz itself are found, matched by exact
			// parameter types.
			method = clazz.getDeclaredMethod(methodName, parameterTypes);
			return method;
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object invokeMethod(Method method, Object obj, Object... args) {
		if (method == null) {
			return null;
		}

		Object result = null;
		try {
			boolean accessible = method.isAccessible();
			if(!accessible) {
				method.setAccessible(true);
			}
			// An exception thrown by the invoked method arrives as InvocationTargetException and
			// is wrapped too, so it ends up as the cause of the cause.
			result = method.invoke(obj, args);
			if(!accessible) {
				method.setAccessible(false);
			}
			return result;
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
