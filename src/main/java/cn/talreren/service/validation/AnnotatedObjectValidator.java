package cn.talreren.service.validation;

import java.lang.reflect.Field;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;

/**
 * Annotated object validator
 *
 */
public class AnnotatedObjectValidator {

	/**
	 * Validate annotated object
	 * 
	 * @param object
	 * @return
	 */
	public static Errors validate(Object object) {
		// No message source is given, so a failed check reports its error code as the message
		// unless the annotation sets one.
		return validate(object, null, Locale.getDefault());
	}

	/**
	 * Validate annotated object
	 * 
	 * @param object
	 * @param messageSource
	 * @return
	 */
	public static Errors validate(Object object, MessageSource messageSource) {
		return validate(object, messageSource, Locale.getDefault());
	}

	/**
	 * Validate annotated object
	 * 
	 * @param object
	 * @param messageSource
	 * @param locale
	 * @return
	 */
	public static Errors validate(Object object, MessageSource messageSource, Locale locale) {

		// Always return null when object is null or has no declared fields
		if (object == null)
			return null;
		Class<? extends Object> clz = object.getClass();
		// Only the class's own fields, private ones included. Annotations on inherited fields are
		// not checked.
		Field[] fields = clz.getDeclaredFields();
		// A null result means nothing was checked. Callers must treat null as "no errors", not as
		// a result object.
		if (fields == null || fields.length == 0)
			return null;

		BeanPropertyBindingResult result = new BeanPropertyBindingResult(object, object.getClass().getName());

		// Validate object's fields value
		for (Field field : fields) {
			Object fieldValue = getFieldValue(field, object);
			AnnotatedFieldValidator.validate(field, fieldValue, messageSource, locale, result);
		}

		return result;
	}

	/**
	 * Get field value
	 * 
	 * @param field
	 * @param vo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getFieldValue(Field field, Object vo) {
		if (field == null)
			return null;

		T fv = null;

		try {
			// Accessibility is switched off again afterwards only if this call switched it on.
			boolean access = field.isAccessible();
			if (!access)
				field.setAccessible(true);

			fv = (T) field.get(vo);

			if (!access)
				field.setAccessible(false);

		} catch (IllegalArgumentException | IllegalAccessException e) {
			// Reflection failures are rethrown unchecked.
			throw new RuntimeException(e);
		}

		return fv;
	}
}
