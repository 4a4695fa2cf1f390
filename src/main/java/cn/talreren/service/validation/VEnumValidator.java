package cn.talreren.service.validation;

/**
 * Generic Enum Validator
 * 
 *
 */
public class VEnumValidator {

	/**
	 * Validate VEnum
	 * 
	 * @param vEnum
	 * @param value
	 * @return
	 */
	public static boolean validate(VEnum vEnum, Object value) {
		// Compared as text, so Integer 1 matches "1" but not "01".
		String s = value.toString();
		String[] enums = vEnum.enums();
		return contains(enums, s);
	}

	/**
	 * Check string array contains specific string value.
	 * 
	 * @param arr
	 * @param s
	 * @return
	 */
	private static boolean contains(String[] arr, String s) {
		// An empty enums array rejects every non-null value.
		for (String e : arr) {
			if (e.equals(s))
				return true;
		}
		return false;
	}
}
