/*
 * Holds one permission name as a constant in a nested class.
 */
package com.obnonia.fon;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.obnonia.fon.permission.MAPS_RECEIVE";
    }
}
