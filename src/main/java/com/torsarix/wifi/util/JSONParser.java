package com.torsarix.wifi.util;

/**
 * The app's name for the core library's JSON reader.
 */
public class JSONParser extends com.torsarix.cm.lib.core.managers.JSONParser {
}
