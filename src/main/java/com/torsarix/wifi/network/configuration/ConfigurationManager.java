package com.torsarix.wifi.network.configuration;

/**
 * Handles local configuration networks.<br/>
 * Provides download networks configuration.
 */
public interface ConfigurationManager {

    /**
     * Returns at once; the local load, the download and the storing all run on background threads.
     */
    void downloadAndApplyAsync();
}
