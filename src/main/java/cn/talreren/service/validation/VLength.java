package cn.talreren.service.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Length Validator
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface VLength {

	// Same code as ValidationConstant.VLength_EC, which is the one AnnotatedFieldValidator
	// reports. A negative min or max means that bound is not checked.
	String VLength_EC = "200001";
	String VLength_EM = "Length validate fail, cause:%s.";

	/**
	 * Minimal length, default is -1.
	 * 
	 * @return
	 */
	int min() default -1;

	/**
	 * Maximal length, default is -1.
	 * 
	 * @return
	 */
	int max() default -1;

	/**
	 * Whether to use which basic unit, character or byte. default is false,
	 * means use character as its basic unit, otherwise byte.
	 * 
	 * @return
	 */
	boolean byteUnit() default false;

	/**
	 * Error message
	 * 
	 * @return
	 */
	String message() default "";

}
