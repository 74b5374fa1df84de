/*
 * Declares an empty subclass that adds nothing to the inherited service.
 */
package com.obnonia.fon;

public class RouterConnectService extends com.torsarix.wifi.connectivity.RouterConnectService {}
