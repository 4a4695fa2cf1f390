package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validate date and time
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VDate {

	// Used to parse string values and the min/max bounds. The bounds must be written in the same
	// pattern as the value.
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Content date pattern
	 * 
	 * @return
	 */
	public String pattern() default DEFAULT_PATTERN;

	/**
	 * Minimal date value.
	 * 
	 * @return
	 */
	public String min() default "";

	/**
	 * Maximal date value.
	 * 
	 * @return
	 */
	public String max() default "";

	/**
	 * Error message
	 * 
	 * @return
	 */
	public String message() default "";
}
