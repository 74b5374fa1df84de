/*
 * Immutable pair of a CartoDB maps user and an API version string, which CoreLibrary copies into
 * its map settings.
 */
package com.torsarix.cm.lib.core.beans;

public class CartoDBMapsInfo {

    private final String cartoDBMapsUser;
    private final String apiVersion;

    public CartoDBMapsInfo(final String cartoDBMapsUser,final String apiVersion){
        this.cartoDBMapsUser=cartoDBMapsUser;
        this.apiVersion=apiVersion;
    }

    public String getCartoDBMapsUser() {
        return cartoDBMapsUser;
    }

    public String getApiVersion() {
        return apiVersion;
    }

}
