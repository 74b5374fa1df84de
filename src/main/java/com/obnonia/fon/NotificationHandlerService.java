/*
 * Declares an empty subclass that adds nothing to the inherited service.
 */
package com.obnonia.fon;

public class NotificationHandlerService extends com.torsarix.wifi.notification.NotificationHandlerService {}
