/*
 * Plain data holder that Gson fills from JSON and writes back out: an integer version used to
 * decide whether a downloaded copy is newer, and a list of networks each holding only an SSID. The
 * field name wifi_networks must match the JSON key, because Gson maps these fields by name.
 */
package com.torsarix.wifi.network.configuration;

import java.util.List;

public class NetworksConfiguration {

    private int version;
    private List<WifiNetworksEntity> wifi_networks;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWifi_networks(List<WifiNetworksEntity> wifi_networks) {
        this.wifi_networks = wifi_networks;
    }

    public int getVersion() {
        return version;
    }

    public List<WifiNetworksEntity> getWifi_networks() {
        return wifi_networks;
    }

    @Override
    public String toString() {
        return "NetworksConfiguration{" +
                "version=" + version +
                ", wifi_networks=" + wifi_networks + '}';
    }

    public static class WifiNetworksEntity {

        private String ssid;

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "ssid='" + ssid + '\'';
        }
    }
}
