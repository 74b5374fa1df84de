/*
 * Declares an empty subclass that adds nothing to the inherited activity.
 */
package com.obnonia.fon;

public class WebActivity extends com.torsarix.wifi.activity.WebActivity {}
