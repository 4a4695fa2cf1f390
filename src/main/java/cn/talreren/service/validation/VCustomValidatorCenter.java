package cn.talreren.service.validation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The center of custom validator.<br />
 * Use {@link #registVCustomValidator(String, VCustomValidator)} to register
 * your custom validator.<br />
 * 
 * 
 */
public class VCustomValidatorCenter {

	/**
	 * Shared by every caller in the JVM. Registration and lookup may happen on different threads.
	 */
	private static ConcurrentHashMap<String, VCustomValidator> vCustomValidatorMap = new ConcurrentHashMap<String, VCustomValidator>();

	/**
	 * Validate value is match with specified {@link VCustom}
	 * 
	 * @param vCustom
	 * @param value
	 * @return
	 */
	public static boolean validate(VCustom vCustom, Object value) {
		VCustomValidator validator = vCustomValidatorMap.get(vCustom.name());
		if (validator == null)
			throw new IllegalArgumentException("Custom validator " + vCustom.name() + " not exist.");

		return validator.validate(vCustom, value);
	}

	/**
	 * Register the custom validator.
	 * 
	 * @param name
	 * @param validator
	 */
	public static void registVCustomValidator(String name, VCustomValidator validator) {
		// A later registration under the same name replaces the earlier one. ConcurrentHashMap
		// rejects a null name or validator.
		vCustomValidatorMap.put(name, validator);
	}

}
