package com.selralor.io;

/**
 * 
 * class EIOEventException is thrown when an event is created with invalid values
 *
 */
class EIOEventException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible when the class changes.
	 */
	private static final long serialVersionUID = -8968575374807588166L;

	public EIOEventException() {
		super();
	}

	public EIOEventException(String message) {
		super(message);
	}
}
