/*
 * Subclass of LOSException with four constructors that forward a message, a cause, both or neither
 * to it; it adds no state or behavior.
 */
package cn.talreren.exception;

/**
 * 流程异常<br>
 *
 */
public class JumpException extends LOSException {

	private static final long serialVersionUID = -3973619615841433724L;

	public JumpException() {
		super();
	}

	public JumpException (final String message) {
		super(message);
	}

	public JumpException (final Throwable cause) {
		super(cause);
	}

	public JumpException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
