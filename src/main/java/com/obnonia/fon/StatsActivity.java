/*
 * Declares an empty subclass that adds nothing to the inherited activity.
 */
package com.obnonia.fon;

public class StatsActivity extends com.torsarix.wifi.activity.StatsActivity {}
