package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Custom validation
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VCustom {

	/**
	 * Custom validation name, equals {@link VCustomValidator#getName()}
	 * 
	 * @return
	 */
	String name();

	/**
	 * User's custom value that can be parsed by validator
	 * 
	 * @return
	 */
	String value() default "";

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";

}
