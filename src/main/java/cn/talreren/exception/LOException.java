/*
 * Checked base exception extending Exception; FreemarkerUtil and PropertiesUtil wrap library
 * failures in it, and eight exception types here extend it.
 */
package cn.talreren.exception;

public class LOException extends Exception{

	private static final long serialVersionUID = 1L;

	public LOException() {
		super();
	}

	public LOException(String message) {
		super(message);
	}

	public LOException(Throwable throwable) {
		super(throwable);
	}

	public LOException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
