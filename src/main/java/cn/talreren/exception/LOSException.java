/*
 * Subclass of LOException that adds only its own type; its four constructors mirror the
 * superclass's message and cause forms.
 */
package cn.talreren.exception;

public class LOSException extends LOException {

	private static final long serialVersionUID = 1L;

	public LOSException() {
		super();
	}

	public LOSException(String message) {
		super(message);
	}

	public LOSException(Throwable throwable) {
		super(throwable);
	}

	public LOSException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
