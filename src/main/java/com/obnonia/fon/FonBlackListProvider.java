/*
 * Declares an empty subclass that adds nothing to the inherited provider.
 */
package com.obnonia.fon;

public class FonBlackListProvider extends com.torsarix.wifi.blacklist.FonBlackListProvider {}
