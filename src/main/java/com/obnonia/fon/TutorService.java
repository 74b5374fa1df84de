/*
 * Declares an empty subclass that adds nothing to the inherited service.
 */
package com.obnonia.fon;

public class TutorService extends com.torsarix.wifi.stats.TutorService {}
