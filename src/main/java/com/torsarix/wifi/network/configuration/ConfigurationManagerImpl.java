/*
 * Keeps a JSON copy of the Wi-Fi networks configuration in private shared preferences and keeps
 * the device's saved networks in step with it. downloadAndApplyAsync reads the stored copy on a
 * new thread and seeds it from the bundled raw resource when none can be read. It then hands off
 * to requestConfigurationNetworks, which fetches the remote file on another thread and calls back
 * with the parsed result or null. The remote copy replaces the stored one, and its SSIDs are added
 * as saved networks, only when its version is higher.
 */
package com.torsarix.wifi.network.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsarix.cm.lib.core.managers.HttpResult;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.connectivity.ConnectivityUtis;
import com.torsarix.wifi.util.DLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationManagerImpl implements ConfigurationManager {

    private static final String LOG_CLASS = ConfigurationManagerImpl.class.getSimpleName();
    private static final String FILE_NAME = ConfigurationManagerImpl.class.getName();
    /**
     * Preference key whose value is the whole configuration serialized by Gson as one JSON string.
     */
    private static final String KEY_NETWORKS_CONFIGURATION = "NetworksConfiguration";

    private Context context;

    public ConfigurationManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public void downloadAndApplyAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                NetworksConfiguration localNetworksConfiguration = getLocalNetworksConfiguration();
                DLog.d(LOG_CLASS, "Networks configuration from local: " + localNetworksConfiguration);
                // A null here means either no stored value or an unparsable one, since
                // getLocalNetworksConfiguration swallows parse errors; the bundled copy is then
                // stored and applied before any download is attempted.
                if (localNetworksConfiguration == null) {
                    // Nothing stored yet: fall back to the configuration bundled with the app
                    localNetworksConfiguration = getStaticLocalNetworksConfiguration();
                    DLog.d(LOG_CLASS, "Networks configuration from local static: " + localNetworksConfiguration);
                    setLocalNetworksConfiguration(localNetworksConfiguration);
                    addSavedNetworks(localNetworksConfiguration);
                }
                // The anonymous callback needs an effectively final reference, so it compares
                // against the configuration chosen here rather than anything stored later.
                final NetworksConfiguration finalLocalNetworksConfiguration = localNetworksConfiguration;

                requestConfigurationNetworks(new CallbackNetworks() {
                    @Override
                    public void onResult(NetworksConfiguration networksConfiguration) {
                        // Versions are compared strictly: with a local version of 3, a remote
                        // version of 3 is ignored and a remote version of 4 is stored and applied.
                        // If both the stored and bundled copies failed to parse, any non-null
                        // remote copy is taken. This runs on the request's worker thread.
                        if (networksConfiguration != null && (finalLocalNetworksConfiguration == null ||
                                networksConfiguration.getVersion() > finalLocalNetworksConfiguration.getVersion())) {
                            setLocalNetworksConfiguration(networksConfiguration);
                            addSavedNetworks(networksConfiguration);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Collects each entry's SSID in list order and passes them all in one call with the
     * application context; a null configuration or a null network list does nothing.
     */
    private void addSavedNetworks(NetworksConfiguration networksConfiguration) {
        if (networksConfiguration != null && networksConfiguration.getWifi_networks() != null) {
            List<String> ssids = new ArrayList<String>();
            for (NetworksConfiguration.WifiNetworksEntity wifiNetworksEntity : networksConfiguration.getWifi_networks()) {
                ssids.add(wifiNetworksEntity.getSsid());
            }
            ConnectivityUtis.addSavedNetwork(context.getApplicationContext(), ssids);
        }
    }

    /**
     * Receives the outcome of requestConfigurationNetworks, called on the request's own worker
     * thread with the parsed configuration or null.
     */
    interface CallbackNetworks {

        void onResult(NetworksConfiguration networksConfiguration);
    }

    /**
     * Runs the download on a new thread so the caller returns at once; I/O errors, malformed JSON
     * and null pointers are all reported to the callback as null rather than thrown.
     */
    public void requestConfigurationNetworks(final CallbackNetworks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResult httpResult = HttpUtils.getUrl(FonApp.NETWORKS_CONFIGURATION_FILE_URL);
                    NetworksConfiguration networksConfiguration = new Gson().fromJson(httpResult.getContent(), NetworksConfiguration.class);
                    DLog.d(LOG_CLASS, "Networks configuration from remote: " + networksConfiguration);
                    callback.onResult(networksConfiguration);
                } catch (IOException | JsonSyntaxException | NullPointerException e) {
                    DLog.d(LOG_CLASS, "Request networks configuration exception: ", e);
                    callback.onResult(null);
                }
            }
        }).start();
    }

    private NetworksConfiguration getStaticLocalNetworksConfiguration() {
        NetworksConfiguration localNetworksConfiguration = null;
        try {
            // Any failure reading or parsing the bundled raw resource is swallowed and yields
            // null.
            localNetworksConfiguration = new Gson().fromJson(readRawTextFile(context, R.raw.android_networks_info), NetworksConfiguration.class);
        } catch (Exception exMalformed) {
        }
        return localNetworksConfiguration;
    }

    public NetworksConfiguration getLocalNetworksConfiguration() {
        NetworksConfiguration networksConfiguration = null;
        try {
            // A missing key gives a null string, which Gson turns into a null configuration;
            // malformed JSON is swallowed and also yields null.
            networksConfiguration = new Gson().fromJson(getSharedPreferences().getString(KEY_NETWORKS_CONFIGURATION, null),
                    NetworksConfiguration.class);
        } catch (Exception exMalformed) {
        }
        return networksConfiguration;
    }

    public void setLocalNetworksConfiguration(NetworksConfiguration networksConfiguration) {
        SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences().edit();
        sharedPreferencesEditor.putString(KEY_NETWORKS_CONFIGURATION, new Gson().toJson(networksConfiguration));
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPreferencesEditor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        // The file is named after the fully qualified class name, so moving or renaming the class
        // loses the stored configuration.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the resource line by line with the platform default charset and appends a newline
     * after every line, so lines "a" and "b" give "a\nb\n". A read error returns null, and the
     * reader, and with it the stream, is closed in every case.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }

}
