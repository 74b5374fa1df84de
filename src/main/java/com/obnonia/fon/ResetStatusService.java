/*
 * Declares an empty subclass that adds nothing to the inherited service.
 */
package com.obnonia.fon;

public class ResetStatusService extends com.torsarix.wifi.ResetStatusService {}
