package com.torsarix.cm.lib.core.exceptions;

/**
 * Checked exception of the map data calls (area too big, region not removed).
 */
public class MapException extends Exception {
	public MapException(String message){		super(message);	}
}
