/*
 * Checked exception type with no fields of its own; each constructor forwards its message and
 * cause to Exception, so callers tell it apart only by its class.
 */
package com.torsarix.cm.lib.core.exceptions;

public class MapNoHotspotsInRegionException extends Exception {
	public MapNoHotspotsInRegionException() {		super();	}
	public MapNoHotspotsInRegionException(String message){		super(message);	}
	public MapNoHotspotsInRegionException(Throwable cause){		super(cause);	}
	public MapNoHotspotsInRegionException(String message, Throwable cause){		super(message, cause);	}	

}
