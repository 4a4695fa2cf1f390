package cn.talreren.service.validation;

import java.lang.reflect.Field;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;

/**
 * Validate field by specified validator
 * 
 */
public class AnnotatedFieldValidator {

	/**
	 * Validate field
	 * 
	 * @param field
	 * @param fieldValue
	 * @param messageSource
	 * @param locale
	 * @param result
	 */
	public static void validate(Field field, Object fieldValue, MessageSource messageSource, Locale locale, Errors result) {

		// Checks run in a fixed order and do not stop at the first failure, so one field can
		// collect one error per failing annotation.
		String fieldName = field.getName();

		// VNotEmpty is the only check that runs on a null value. Every other check below skips
		// null, so a field without VNotEmpty accepts null.
		if (field.isAnnotationPresent(VNotEmpty.class)) {
			VNotEmpty vNotEmpty = field.getAnnotation(VNotEmpty.class);

			boolean validateResult = VNotEmptyValidator.validateVNotEmpty(vNotEmpty, fieldValue);
			if (!validateResult) {
				// Error code
				String errorCode = ValidationConstant.VNotEmpty_EC;

				// A message with text on the annotation wins. A blank or whitespace-only message
				// falls back to a lookup by error code.
				String message = vNotEmpty.message();
				if (!StringUtils.hasText(message)) {
					// Default message
					message = getMessageByCode(messageSource, errorCode, locale);
				}

				// Reject field
				reject(result, fieldName, errorCode, message);
			}
		}

		if (field.isAnnotationPresent(VLength.class)) {
			VLength vLength = field.getAnnotation(VLength.class);

			// Error code
			String errorCode = ValidationConstant.VLength_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {

				// fieldValue is non-null here, which the validators rely on because they call
				// toString on it without a null check.
				boolean validateResult = VLengthValidator.validateVLength(vLength, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vLength.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					reject(result, fieldName, errorCode, message);
				}
			}
		}

		if (field.isAnnotationPresent(VNumber.class)) {
			VNumber vNumber = field.getAnnotation(VNumber.class);

			// Error code
			String errorCode = ValidationConstant.VNumber_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {
				boolean validateResult = VNumberValidator.validate(vNumber, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vNumber.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					// Reject field
					reject(result, fieldName, errorCode, message);
				}
			}

		}

		if (field.isAnnotationPresent(VDate.class)) {
			VDate vDate = field.getAnnotation(VDate.class);

			// Error code
			String errorCode = ValidationConstant.VDate_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {
				boolean validateResult = VDateValidator.validate(vDate, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vDate.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					// Reject field
					reject(result, fieldName, errorCode, message);
				}
			}

		}

		if (field.isAnnotationPresent(VRegex.class)) {
			VRegex vRegex = field.getAnnotation(VRegex.class);

			// Error code
			String errorCode = ValidationConstant.VRegex_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {
				boolean validateResult = VRegexValidator.validate(vRegex, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vRegex.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					// Reject field
					reject(result, fieldName, errorCode, message);
				}
			}

		}

		if (field.isAnnotationPresent(VEnum.class)) {
			VEnum vEnum = field.getAnnotation(VEnum.class);

			// Error code
			String errorCode = ValidationConstant.VEnum_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {
				boolean validateResult = VEnumValidator.validate(vEnum, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vEnum.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					// Reject field
					reject(result, fieldName, errorCode, message);
				}
			}

		}

		if (field.isAnnotationPresent(VCustom.class)) {
			VCustom vCustom = field.getAnnotation(VCustom.class);

			// Error code
			String errorCode = ValidationConstant.VCustom_EC;

			// Not validate empty value, if you had not declare @VNotEmpty on
			// the field level
			if (fieldValue != null) {
				// This throws IllegalArgumentException, instead of returning false, when no
				// validator is registered under the annotation's name. The exception leaves this
				// method.
				boolean validateResult = VCustomValidatorCenter.validate(vCustom, fieldValue);
				if (!validateResult) {

					// Error message
					String message = vCustom.message();
					if (!StringUtils.hasText(message)) {
						message = getMessageByCode(messageSource, errorCode, locale);
					}

					// Reject field
					reject(result, fieldName, errorCode, message);
				}
			}

		}
	}

	/**
	 * Get message by error code
	 * 
	 * @param messageSource
	 * @param code
	 * @param locale
	 * @return
	 */
	private static String getMessageByCode(MessageSource messageSource, String code, Locale locale) {
		// Without a message source, the error code itself becomes the message, e.g. "200002".
		if (messageSource == null)
			return code;
		// Passes no default message, so a code missing from the source makes Spring throw
		// NoSuchMessageException.
		return messageSource.getMessage(code, null, locale);
	}

	/**
	 * Reject value.
	 * 
	 * @param result
	 * @param fieldName
	 * @param errorCode
	 * @param msg
	 */
	private static void reject(Errors result, String fieldName, String errorCode, String msg) {
		// No message arguments are passed. msg becomes the default message of the field error
		// recorded under fieldName.
		result.rejectValue(fieldName, errorCode, new String[] {}, msg);
	}

}
