package com.torsarix.cm.lib.core.exceptions;

/**
 * Checked exception of the map data calls (area too big, region not removed).
 */
public class MapException extends Exception {
	public MapException() {		super();	}
	public MapException(String message){		super(message);	}
	public MapException(Throwable cause){		super(cause);	}
	public MapException(String message, Throwable cause){		super(message, cause);	}
}
