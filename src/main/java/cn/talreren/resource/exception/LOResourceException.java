/*
 * Base of the resource exception family; it extends LOException, and its four constructors pass
 * message and cause unchanged to the superclass.
 */
package cn.talreren.resource.exception;

import cn.talreren.exception.LOException;

public class LOResourceException extends LOException {

	private static final long serialVersionUID = 1L;

	public LOResourceException() {
		super();
	}

	public LOResourceException(String message) {
		super(message);
	}

	public LOResourceException(Throwable throwable) {
		super(throwable);
	}

	public LOResourceException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
