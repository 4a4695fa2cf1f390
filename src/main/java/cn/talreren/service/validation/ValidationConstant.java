/*
 * Shared validation metadata: the list of supported field annotations and the error code for each
 * one.
 */
package cn.talreren.service.validation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Validation constant
 * 
 * 
 */
public class ValidationConstant {

	/**
	 * Lists the seven annotations that AnnotatedFieldValidator handles.
	 */
	public static final List<Class<? extends Annotation>> VALIDATE_ANNOTATIONS = new ArrayList<Class<? extends Annotation>>();

	static {
		VALIDATE_ANNOTATIONS.add(VLength.class);
		VALIDATE_ANNOTATIONS.add(VNotEmpty.class);
		VALIDATE_ANNOTATIONS.add(VNumber.class);
		VALIDATE_ANNOTATIONS.add(VDate.class);
		VALIDATE_ANNOTATIONS.add(VRegex.class);
		VALIDATE_ANNOTATIONS.add(VEnum.class);
		VALIDATE_ANNOTATIONS.add(VCustom.class);
	}

	public static final String V_EC = "200000";

	// Error codes of the validation annotations
	public static final String VLength_EC = "200001";
	/**
	 * AnnotatedFieldValidator passes these codes to Errors.rejectValue. When an annotation's
	 * message is blank, it also uses them as MessageSource keys, or as the message text itself if
	 * no source is given.
	 */
	public static final String VNotEmpty_EC = "200002";
	public static final String VNumber_EC = "200003";
	public static final String VDate_EC = "200004";
	public static final String VRegex_EC = "200005";
	public static final String VEnum_EC = "200006";
	public static final String VCustom_EC = "200010";

}
