/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class BootBroadcastReceiver extends com.torsarix.wifi.stats.BootBroadcastReceiver {}
