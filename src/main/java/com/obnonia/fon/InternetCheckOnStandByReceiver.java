/*
 * Declares an empty subclass that adds nothing to the inherited receiver.
 */
package com.obnonia.fon;

import com.torsarix.wifi.connectivity.checker.AbstractInternetCheckReceiver;

public class InternetCheckOnStandByReceiver extends AbstractInternetCheckReceiver {}
