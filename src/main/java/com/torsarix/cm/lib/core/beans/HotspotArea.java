/*
 * Immutable box given by a north-east and a south-west corner, each as a latitude and a longitude.
 */
package com.torsarix.cm.lib.core.beans;

public class HotspotArea {
    private final double mNeLatitude;
    private final double mNeLongitude;
    private final double mSwLatitude;
    private final double mSwLongitude;

    /**
     * Arguments are north-east latitude and longitude, then south-west latitude and longitude;
     * nothing checks that the corners are in that order.
     */
    public HotspotArea(final double neLatitude, final double neLongitude, final double swLatitude, final double swLongitude){
        this.mNeLatitude = neLatitude;
        this.mNeLongitude = neLongitude;
        this.mSwLatitude = swLatitude;
        this.mSwLongitude = swLongitude;
    }

    public double getNeLatitude() {
        return mNeLatitude;
    }

    public double getNeLongitude() {
        return mNeLongitude;
    }

    public double getSwLatitude() {
        return mSwLatitude;
    }

    public double getSwLongitude() {
        return mSwLongitude;
    }
}
