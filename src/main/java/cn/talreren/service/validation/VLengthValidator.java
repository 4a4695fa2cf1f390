package cn.talreren.service.validation;

/**
 * Length validator
 * 
 *
 */
public class VLengthValidator {

	/**
	 * Validate VLength
	 * 
	 * @param vLength
	 * @param value
	 * @return
	 */
	public static boolean validateVLength(VLength vLength, Object value) {
		int len = -1;
		String t = value.toString();
		if (vLength.byteUnit()) {
			// Byte length uses the platform default charset. Under UTF-8, one CJK character counts
			// as 3.
			len = t.getBytes().length;
		} else {
			len = t.length();
		}

		// Length less than minimal
		if (vLength.min() >= 0 && len < vLength.min())
			return false;

		// Length large than maximal
		if (vLength.max() >= 0 && len > vLength.max())
			return false;

		return true;
	}
}
