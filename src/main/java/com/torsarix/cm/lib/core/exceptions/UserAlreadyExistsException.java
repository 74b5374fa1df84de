/*
 * Checked exception carrying only an optional message and cause, handed unchanged to Exception;
 * catching it by type is its whole distinction from other errors.
 */
package com.torsarix.cm.lib.core.exceptions;

public class UserAlreadyExistsException extends Exception {
	public UserAlreadyExistsException()	{		super();	}
	public UserAlreadyExistsException(String detailMessage)	{		super(detailMessage);	}
	public UserAlreadyExistsException(final String detailMessage, final Throwable throwable)	{		super(detailMessage, throwable);	}
	public UserAlreadyExistsException(final Throwable throwable)	{		super(throwable);	}

}
