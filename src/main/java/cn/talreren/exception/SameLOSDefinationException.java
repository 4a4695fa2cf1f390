/*
 * LOException subtype with four constructors that forward a message, a cause, both or neither
 * unchanged; only the fixed serial version is added.
 */
package cn.talreren.exception;

public class SameLOSDefinationException extends LOException {

	private static final long serialVersionUID = 8143306443487641180L;

	public SameLOSDefinationException() {
		super();
	}

	public SameLOSDefinationException(String message) {
		super(message);
	}

	public SameLOSDefinationException(Throwable throwable) {
		super(throwable);
	}

	public SameLOSDefinationException (String message, Throwable throwable) {
		super(message, throwable);
	}
}
