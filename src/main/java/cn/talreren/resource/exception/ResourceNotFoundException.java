/*
 * Subtype of LOResourceException with no state of its own; its four constructors forward message
 * and cause unchanged to the superclass.
 */
package cn.talreren.resource.exception;

public class ResourceNotFoundException extends LOResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException() {
		super();
	}

	public ResourceNotFoundException(String message) {
		super(message);
	}

	public ResourceNotFoundException(Throwable throwable) {
		super(throwable);
	}

	public ResourceNotFoundException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
