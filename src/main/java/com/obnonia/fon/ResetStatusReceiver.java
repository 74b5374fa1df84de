/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

public class ResetStatusReceiver extends com.torsarix.wifi.ResetStatusReceiver {}
