package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Validate that the value is not <code>null</code>. Strings, collections, maps
 * and arrays must also not be empty; numbers and booleans pass whenever they
 * are not <code>null</code>.
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VNotEmpty {

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";
}
