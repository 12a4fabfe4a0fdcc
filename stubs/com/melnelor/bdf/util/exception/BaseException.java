// Stand-in for the platform framework's base exception (outside this module).
package com.melnelor.bdf.util.exception;

public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BaseException() {
		super();
	}

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable caused) {
		super(caused);
	}

	public BaseException(String message, Throwable caused) {
		super(message, caused);
	}
}
