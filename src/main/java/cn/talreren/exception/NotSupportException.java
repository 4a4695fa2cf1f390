/*
 * LOException subtype whose constructors pass a message and cause to the parent and add nothing,
 * so it serves only as a distinct catchable type.
 */
package cn.talreren.exception;

public class NotSupportException extends LOException {

	private static final long serialVersionUID = 1L;

	public NotSupportException() {
		super();
	}

	public NotSupportException(String message) {
		super(message);
	}

	public NotSupportException(Throwable throwable) {
		super(throwable);
	}

	public NotSupportException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
