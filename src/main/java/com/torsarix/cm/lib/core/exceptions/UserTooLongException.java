/*
 * Subclass of InvalidInputException that adds no state; each constructor passes its message or
 * cause to the parent, so a handler catching InvalidInputException also catches this.
 */
package com.torsarix.cm.lib.core.exceptions;

public class UserTooLongException extends InvalidInputException {
	public UserTooLongException() {		super();	}
	public UserTooLongException(final String detailMessage)	{		super(detailMessage);	}
	public UserTooLongException(Throwable cause) {	        super(cause);    }
	public UserTooLongException(final String detailMessage, final Throwable throwable)	{		super(detailMessage, throwable);	}
}
