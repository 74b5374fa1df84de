/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class RoamingReceiver extends com.torsarix.wifi.stats.RoamingReceiver {}
