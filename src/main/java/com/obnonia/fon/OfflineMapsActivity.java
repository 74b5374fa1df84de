/*
 * Declares an empty subclass that adds nothing to the inherited activity.
 */
package com.obnonia.fon;

public class OfflineMapsActivity extends com.torsarix.wifi.activity.OfflineMapsActivity {}
