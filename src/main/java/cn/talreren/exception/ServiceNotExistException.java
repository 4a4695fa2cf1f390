/*
 * LOException subtype with four constructors that forward a message, a cause, both or neither to
 * the parent; it declares no other members.
 */
package cn.talreren.exception;

public class ServiceNotExistException extends LOException {

	private static final long serialVersionUID = 1L;
	
	public ServiceNotExistException() {
		super();
	}

	public ServiceNotExistException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public ServiceNotExistException(String message) {
		super(message);
	}

	public ServiceNotExistException(Throwable throwable) {
		super(throwable);
	}

}
