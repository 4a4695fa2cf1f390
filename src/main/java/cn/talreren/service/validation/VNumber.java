package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Number Validator.
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VNumber {

	/**
	 * Numbers (both integral and floating point values) must be higher or equal to the specified minimum.
	 * 
	 * @return
	 */
	double min() default -Double.MAX_VALUE;
	
	/**
	 * Numbers (both integral and floating point values) must be lower or equal to the specified maximum.
	 * 
	 * @return
	 */
	double max() default Double.MAX_VALUE;

	/**
	 * -1 :  Do-not-care <br />
	 * >-1 : Precision of content
	 * 
	 * @return
	 */
	int precision() default -1;

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";

}
