/*
 * Subtype of LOResourceException with no state of its own; its four constructors forward message
 * and cause unchanged to the superclass.
 */
package cn.talreren.resource.exception;

public class ResourceLifecycleException extends LOResourceException {

	private static final long serialVersionUID = 1L;

	public ResourceLifecycleException() {
		super();
	}

	public ResourceLifecycleException(String message) {
		super(message);
	}

	public ResourceLifecycleException(Throwable throwable) {
		super(throwable);
	}

	public ResourceLifecycleException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
