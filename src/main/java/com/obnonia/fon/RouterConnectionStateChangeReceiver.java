/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class RouterConnectionStateChangeReceiver extends com.torsarix.wifi.connectivity.RouterConnectionStateChangeReceiver {}
