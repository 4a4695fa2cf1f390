/*
 * Subclass of LOException whose four constructors pass a message, a cause, both or neither
 * straight to the parent and add no state.
 */
package cn.talreren.exception;

public class DateFormatException extends LOException{

	private static final long serialVersionUID = 2898617279405633315L;

	public DateFormatException() {
		super();
	}

	public DateFormatException(String message) {
		super(message);
	}

	public DateFormatException(Throwable throwable) {
		super(throwable);
	}

	public DateFormatException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
