/*
 * Subclass of LOSException with only no-argument and message constructors, so no cause can be
 * attached through them.
 */
package cn.talreren.exception;

/**
 * 数据校验失败异常<br>
 */
public class ValidateFailException extends LOSException {

	private static final long serialVersionUID = 2331244264832673337L;
	
	public ValidateFailException() {
		super();
	}

	public ValidateFailException(final String message) {
		super(message);
	}
}
