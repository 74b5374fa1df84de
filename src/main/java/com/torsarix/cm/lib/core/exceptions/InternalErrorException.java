/*
 * Checked exception for internal errors; its four constructors only pass message and cause through
 * to Exception and add no fields of their own.
 */
package com.torsarix.cm.lib.core.exceptions;

public class InternalErrorException extends Exception {
	public InternalErrorException()	{		super();	}
	public InternalErrorException(String message)	{		super(message);	}
	public InternalErrorException(final String detailMessage, final Throwable throwable)	{		super(detailMessage, throwable);	}
	public InternalErrorException(final Throwable throwable)	{		super(throwable);	}
}
