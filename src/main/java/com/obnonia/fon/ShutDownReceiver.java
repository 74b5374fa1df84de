/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class ShutDownReceiver extends com.torsarix.wifi.stats.ShutDownReceiver {}
