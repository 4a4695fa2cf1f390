/*
 * Checks VRegex fields by requiring a full match of the value's text. One validator instance per
 * pattern string is shared through a static map, and each instance compiles its Pattern lazily on
 * first use.
 */
package cn.talreren.service.validation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex Validator
 * 
 *
 */
public class VRegexValidator {

	private String pattern;

	@Override
	public String toString() {
		return "{Regex@pattern=" + pattern + "}";
	}

	public VRegexValidator(VRegex vn) {
		this.pattern = vn.value();
	}

	private Pattern _p;

	// <pattern, RegexValidator>
	private static ConcurrentHashMap<String, VRegexValidator> validatorMap = new ConcurrentHashMap<String, VRegexValidator>();

	/**
	 * matches() requires the whole string to match, so a pattern of "\d+" rejects "12a" even
	 * though it contains digits.
	 */
	private boolean match(String valueString) {
		if (_p == null)
			_p = Pattern.compile(this.pattern);

		Matcher m = _p.matcher(valueString);
		if (m.matches()) {
			return true;
		}
		return false;
	}

	/**
	 * Validate VRegex
	 * 
	 * @param vRegex
	 * @param value
	 * @return
	 */
	public static boolean validate(VRegex vRegex, Object value) {

		String patternStr = vRegex.value();
		VRegexValidator regValidator = validatorMap.get(patternStr);
		if (regValidator == null) {
			// putIfAbsent returns the instance already stored by another thread, if there is one;
			// otherwise the newly stored instance is read back.
			regValidator = validatorMap.putIfAbsent(patternStr, new VRegexValidator(vRegex));
			if (regValidator == null)
				regValidator = validatorMap.get(patternStr);
		}

		return regValidator.match(value.toString());
	}
}
