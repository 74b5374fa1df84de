/*
 * Declares an empty subclass that adds nothing to the inherited map manager.
 */
package com.obnonia.fon;

public class MapManager extends com.torsarix.wifi.map.MapManager {}
