/*
 * Field annotation that limits a value to a fixed set of strings.
 */
package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Generic Enum Validator
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VEnum {

	// The value's toString() must equal one entry exactly, case-sensitive; an empty array rejects
	// every non-null value.
	String[] enums();

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";

}
