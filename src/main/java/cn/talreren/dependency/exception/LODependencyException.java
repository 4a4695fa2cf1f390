/*
 * Exception for dependency resolution failures raised by DependencyManager; all four constructors
 * forward message and cause to LOException.
 */
package cn.talreren.dependency.exception;

import cn.talreren.exception.LOException;

public class LODependencyException extends LOException {

	private static final long serialVersionUID = 1L;

	public LODependencyException() {
		super();
	}

	public LODependencyException(String message) {
		super(message);
	}

	public LODependencyException(Throwable throwable) {
		super(throwable);
	}

	public LODependencyException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
