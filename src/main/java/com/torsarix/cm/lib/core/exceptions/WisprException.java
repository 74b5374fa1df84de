/*
 * Checked exception whose constructors only forward an optional message and cause to Exception,
 * adding no state.
 */
package com.torsarix.cm.lib.core.exceptions;

public class WisprException extends Exception	{
	public WisprException()	{		super();	}
	public WisprException(String message)	{		super(message);	}
	public WisprException(final Throwable cause)	        {		super(cause);    	}
	public WisprException(String message, Throwable cause)	{		super(message, cause);	}	

}
