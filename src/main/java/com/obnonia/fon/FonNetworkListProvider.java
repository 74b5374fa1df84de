/*
 * Declares an empty subclass that adds nothing to the inherited provider.
 */
package com.obnonia.fon;

public class FonNetworkListProvider extends com.torsarix.wifi.connectivity.FonNetworkListProvider {}
