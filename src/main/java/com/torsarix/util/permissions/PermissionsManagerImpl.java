/*
 * Answers runtime permission checks against a Context, treating location as granted when either
 * coarse or fine access is held.
 */
package com.torsarix.util.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torsarix.util.DeviceUtils;

public class PermissionsManagerImpl implements PermissionsManager {

    private Context context;
    public PermissionsManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean someLocationGranted() {
        return granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * When DeviceUtils.isPostMarshmallow() is false, every permission counts as granted and
     * checkSelfPermission is never called.
     */
    public boolean granted(String permission) {
        return !DeviceUtils.isPostMarshmallow() || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
