/*
 * Exception type for the BPM helpers that adds no state of its own. Its four constructors pass any
 * message and cause straight to BaseException.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.bdf.util.exception.BaseException;

public class BPMException extends BaseException {

	private static final long serialVersionUID = 1430229012248718920L;

	public BPMException() {
		super();
	}

	public BPMException(String message) {
		super(message);
	}

	public BPMException(Throwable caused) {
		super(caused);
	}

	public BPMException(String message, Throwable caused) {
		super(message, caused);
	}

}
