/*
 * Exception for bean and map conversion failures in BeanToMap and MapToBean; all four constructors
 * forward to LOException.
 */
package cn.talreren.exception;

public class BeanUtilsException extends LOException {

	private static final long serialVersionUID = 1L;

	public BeanUtilsException() {
		super();
	}

	public BeanUtilsException(String message) {
		super(message);
	}

	public BeanUtilsException(Throwable throwable) {
		super(throwable);
	}

	public BeanUtilsException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
