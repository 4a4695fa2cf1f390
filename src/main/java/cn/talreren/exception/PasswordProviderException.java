/*
 * LOException subtype with four constructors that forward a message, a cause, both or neither
 * unchanged; only the fixed serial version is added.
 */
package cn.talreren.exception;

public class PasswordProviderException extends LOException{

	private static final long serialVersionUID = 2549470670230273629L;

	public PasswordProviderException() {
		super();
	}

	public PasswordProviderException(String message) {
		super(message);
	}

	public PasswordProviderException(Throwable throwable) {
		super(throwable);
	}

	public PasswordProviderException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
