/*
 * Checked LOException subtype that HashUtils throws when a string is shorter than the requested
 * prefix length; its constructors only forward message and cause.
 */
package cn.talreren.exception;

public class IllegalParamException extends LOException {

	private static final long serialVersionUID = 1L;

	public IllegalParamException() {
		super();
	}

	public IllegalParamException (String message) {
		super(message);
	}

	public IllegalParamException (Throwable throwable) {
		super(throwable);
	}
	
	public IllegalParamException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
