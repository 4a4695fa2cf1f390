package cn.talreren.service.validation;

/**
 * Custom validator<br />
 * Implement this interface to provide a validator used by {@link VCustom}.
 * 
 *
 */
public interface VCustomValidator {

	/**
	 * Validate value satisfy validator or not.
	 * 
	 * @param vCustom
	 * @param value
	 * @return
	 */
	boolean validate(VCustom vCustom, Object value);

	/**
	 * The unique name of validator
	 * 
	 * @return
	 */
	String getName();

}
