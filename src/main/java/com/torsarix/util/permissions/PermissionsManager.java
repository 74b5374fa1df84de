/*
 * Reports whether the app holds at least one location permission.
 */
package com.torsarix.util.permissions;

public interface PermissionsManager {

    boolean someLocationGranted();
}
