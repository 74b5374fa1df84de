package com.dorvirio;

/**
 * Exception associated with CartoDB operations
 */
public class CartoDBException extends Exception {
	/**
	 * Checked exception, so callers must handle failed CartoDB operations. It holds a message
	 * only.
	 */
	public CartoDBException(final String msg) {
		super(msg);
	}
}
