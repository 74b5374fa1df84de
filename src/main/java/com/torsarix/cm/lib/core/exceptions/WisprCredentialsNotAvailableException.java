/*
 * Checked exception with no extra fields; its four constructors pass message and cause straight to
 * Exception and do nothing else.
 */
package com.torsarix.cm.lib.core.exceptions;

public class WisprCredentialsNotAvailableException extends Exception {
	public WisprCredentialsNotAvailableException() {		super();	}
	public WisprCredentialsNotAvailableException(String message){		super(message);	}
	public WisprCredentialsNotAvailableException(Throwable cause){		super(cause);	}
	public WisprCredentialsNotAvailableException(String message, Throwable cause){		super(message, cause);	}	

}
