/*
 * Declares an empty subclass that adds nothing to the inherited service.
 */
package com.obnonia.fon;

public class FonCheckConnectService extends com.torsarix.wifi.connectivity.checker.FonCheckConnectService {}
