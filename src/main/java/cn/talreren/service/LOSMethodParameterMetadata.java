/*
 * Describes the single parameter of a service method for validation: whether it carries @Valid,
 * every field declared on its class and superclasses, and the bean getter for each field that has
 * one. The constructor does all the work once, and the getters expose the results.
 */
package cn.talreren.service;

import cn.talreren.service.validation.Valid;

import com.google.common.collect.Lists;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.core.MethodParameter;

/**
 * 方法参数元信息
 */
public class LOSMethodParameterMetadata {

	//是否进行验证
	private boolean validateOrNot;
	private MethodParameter meta;
	private Field[] paramTypeFields;
	private HashMap<Field, Method> field2Reader = new HashMap<Field, Method>();

	public LOSMethodParameterMetadata(MethodParameter meta) {
		this.meta = meta;
		initByMeta();
	}

	// 判断参数是否需要验证，并且遍历参数域
	private void initByMeta() {
		Valid valid = meta.getParameterAnnotation(Valid.class);
		if (valid != null) {
			validateOrNot = true;
		}
		// Fields come from getDeclaredFields, so private and static fields are included, with
		// subclass fields first.
		paramTypeFields = getAccessibleFields(meta.getParameterType());
		for (Field paramTypeField : paramTypeFields) {
			PropertyDescriptor propertyDescriptor = BeanUtils.getPropertyDescriptor(meta.getParameterType(),paramTypeField.getName());
			// Fields with no matching bean property get no map entry, and a property without a
			// getter maps to null, so getFieldReader returns null in both cases.
			if (propertyDescriptor != null) {
				Method reader = propertyDescriptor.getReadMethod();
				field2Reader.put(paramTypeField, reader);
			}
		}
	}

	/**
	 * 逐级查找类及其父类的所有属性列表。maxDepth控制查找的继承层级
	 */
	public static Field[] getAccessibleFields(Class<?> clazz) {
		// Walks up from clazz and stops at Object or at null (interfaces and primitives have no
		// superclass). Example: C extends B extends Object visits C and then B, leaving maxDepth
		// at 8. A chain of eleven classes below Object still has a class left after ten steps and
		// throws IllegalArgumentException.
		if (clazz==null) {
			return new Field[0];
		}
		int maxDepth=10;
		List<Field> list = new ArrayList<Field>();

		Class<?> superClazz = clazz;
		while(maxDepth>0) {
			if(superClazz==null) {
				break;
			}
			if(superClazz.equals(Object.class)) {
				break;
			}

			Field[] declaredFields = superClazz.getDeclaredFields();
			if(declaredFields!=null && declaredFields.length>0) {
				list.addAll(Lists.newArrayList(declaredFields));
			}

			maxDepth--;
			superClazz = superClazz.getSuperclass();
		}

		if(maxDepth<=0 && superClazz!=null && !superClazz.equals(Object.class)) {//继承层级超过上限
			String name = clazz.getName();
			String format = "Depth from 'java.lang.Object' to '%s' exceeds 10.";
			String message = String.format(format, name);
			throw new IllegalArgumentException(message);
		}

		return list.toArray(new Field[0]);
	}

	public boolean isValidateOrNot() {
		return validateOrNot;
	}

	public Class<?> getParamType() {
		return meta.getParameterType();
	}

	public Field[] getParamTypeFields() {
		return paramTypeFields;
	}

	public Method getFieldReader(Field field) {
		return field2Reader.get(field);

	}

}
