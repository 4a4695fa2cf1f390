/*
 * Extends slf4j's NDC stack with helpers that empty it, copy it into a list and rebuild it from
 * such a list. Depth is read by reflection from the parent's size method. asList pops the whole
 * stack and pushes it back, so the stack is unchanged afterwards.
 */
package cn.talreren.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 使用NDC（日志内诊断上下文）,用于记录全局的请求ID
 *
 */
public class NDC extends org.slf4j.NDC {

	public static final String KEY_NDC = "_NDC_";

	public static void clear() {
		// Pops until the depth read by reflection reaches zero.
		while (getDepth() > 0) {
			pop();
		}
	}

	public static void copy(List<String> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		// list 为 asList 的结果, 栈顶在前: 倒序压栈以保持原顺序
		for (int i = list.size() - 1; i >= 0; i--) {
			push(list.get(i));
		}
	}

	// 并非要高效，是不破坏NDC栈
	public static List<String> asList() {
		List<String> list = new ArrayList<>();
		while (getDepth() != 0) {
			list.add(pop());
		}
		// Popping yields the top first, so index 0 is the top; for bottom a and top b the list is
		// [b, a], and pushing from the last index pushes a then b.
		for (int i = list.size() - 1; i >= 0; i--) {
			push(list.get(i));
		}
		return list;
	}

	public static int getDepth() {
		return slf4jSize();
	}

	// 通过反射调用 org.slf4j.NDC 的 size 方法获取栈深度
	private static int slf4jSize() {
		try {
			String methodName = "size";
			Method method = org.slf4j.NDC.class.getDeclaredMethod(methodName);
			method.setAccessible(true);
			Object result = method.invoke(null);
			method.setAccessible(false);
			// A null result counts as an empty stack.
			if(result == null) {
				return 0;
			}
			return (Integer)result;
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
}
