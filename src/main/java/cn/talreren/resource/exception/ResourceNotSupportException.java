/*
 * Subtype of LOResourceException with no state of its own; its four constructors forward message
 * and cause unchanged to the superclass.
 */
package cn.talreren.resource.exception;

public class ResourceNotSupportException extends LOResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceNotSupportException() {
		super();
	}

	public ResourceNotSupportException(String message) {
		super(message);
	}

	public ResourceNotSupportException(Throwable throwable) {
		super(throwable);
	}

	public ResourceNotSupportException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
