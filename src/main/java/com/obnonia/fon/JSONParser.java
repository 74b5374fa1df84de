/*
 * Declares an empty subclass that adds nothing to the inherited parser.
 */
package com.obnonia.fon;

public class JSONParser extends com.torsarix.wifi.util.JSONParser {}
