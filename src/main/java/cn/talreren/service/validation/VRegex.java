package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Regex Validator
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VRegex {

	/**
	 * Regular expression that the whole value must match.
	 * 
	 * @return
	 */
	String value();

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";

}
