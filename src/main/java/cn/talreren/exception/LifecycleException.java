/*
 * Exception declared by the Lifecycle transition methods; its four constructors forward message
 * and cause to LOException.
 */
package cn.talreren.exception;

public class LifecycleException extends LOException {

	private static final long serialVersionUID = 1L;

	public LifecycleException() {
		super();
	}

	public LifecycleException(String message) {
		super(message);
	}

	public LifecycleException(Throwable throwable) {
		super(throwable);
	}

	public LifecycleException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
