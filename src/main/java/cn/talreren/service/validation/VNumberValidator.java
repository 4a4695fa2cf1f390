package cn.talreren.service.validation;

import java.math.BigDecimal;

/**
 * Number validator
 * 
 *
 */
public class VNumberValidator {

	/**
	 * Validate VNumber
	 * 
	 * @param vNumber
	 * @param value
	 * @return
	 */
	public static boolean validate(VNumber vNumber, Object value) {

		// Maximal and minimal value
		double v = 0;
		try {
			// Parses toString(), so both Number values and numeric strings work. Unparsable text
			// fails instead of throwing.
			v = Double.valueOf(value.toString());
		} catch (Exception ex) {
			return false;
		}
		// Both bounds are inclusive.
		if (v > vNumber.max())
			return false;

		if (v < vNumber.min())
			return false;

		// Maximal precision
		if (vNumber.precision() >= 0) {

			// precision of the number itself: no trailing zero, no exponent
			String temp = Double.isFinite(v) ? BigDecimal.valueOf(v).stripTrailingZeros().toPlainString() : String.valueOf(value);
			int idx = temp.lastIndexOf('.');
			int ps = 0;
			// A trailing dot counts as zero digits. Examples: 1.50 becomes "1.5" (1 digit), and
			// 1E+3 becomes "1000" (0 digits).
			if (idx != -1 && idx != temp.length() - 1) {
				ps = temp.substring(idx + 1).length();
			}

			if (ps > vNumber.precision()) {
				return false;
			}

		}

		return true;
	}
}
