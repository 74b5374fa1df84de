package com.torsarix.cm.lib.core.exceptions;

/**
 * Checked exception for bad input, and for the INVALID_INPUT faults of the services.
 */
public class InvalidInputException extends Exception {
	public InvalidInputException() {		super();	}
	public InvalidInputException(final String detailMessage)	{		super(detailMessage);	}
	public InvalidInputException(Throwable cause) {	        super(cause);    }
	public InvalidInputException(final String detailMessage, final Throwable throwable)	{		super(detailMessage, throwable);	}
}
