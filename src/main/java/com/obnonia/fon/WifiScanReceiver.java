/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class WifiScanReceiver extends com.torsarix.wifi.WifiScanReceiver {}
