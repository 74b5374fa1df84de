/*
 * Shows the splash layout for a fixed delay, then opens the map when a stored username and
 * password are both present, or the tutorial otherwise. onCreate fixes the orientation, loads the
 * credentials from the core library configuration, schedules the switch and reports the app start
 * to analytics. Credentials are loaded before the delayed step is scheduled, so the runnable
 * always reads the loaded values.
 */
package com.torsarix.wifi.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

public class SplashScreen extends Activity {
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * TAG Logs
     */
    private static final String TAG = SplashScreen.class.getName();

    /**
     * Number of miliseconds in delayed
     */
    protected final int SPLASH_TIME = 1000;

    /**
     * With this false, as set here, onCreate requests portrait orientation.
     */
    protected boolean largeScreen = false;

    /* Username */
    protected String userName;
    /* password */
    protected String password;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (largeScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.splash_layout);
        // Must run before the delayed runnable, which reads userName and password.
        loadCredentials();
        // The next screen opens no sooner than SPLASH_TIME, 1000 ms, after this call.
        startNextScreenWithDelay(SPLASH_TIME);

        trackMixpanel();
    }


    /**
     * Try to load existing username and password from configuration file.
     */
    protected void loadCredentials() {
        CoreLibrary coreLibrary = CoreLibrary.sharedInstance();
        CMConfiguration cmConfiguration = coreLibrary.loadConfiguration(this);
        userName = cmConfiguration.getUsername();
        password = cmConfiguration.getPassword();
    }

    /**
     * The delay is in milliseconds.
     */
    protected void startNextScreenWithDelay(int splashTime) {
        // The handler is created on the main thread in onCreate, so the runnable also runs on the
        // main thread.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Left with Back during the splash: no next screen.
                if (isFinishing()) {
                    return;
                }
                Intent miIntent;
                // Both values must be non-null and non-empty; a stored username with an empty
                // password still leads to the tutorial.
                if (
                        userName != null
                                && !userName.equals("")
                                && password != null
                                && !password.equals("")) {

                    String action = IntentActionsFactory.getFonMapActivityAction();
                    miIntent = new Intent(action);
                    startActivity(miIntent);
                    // Finishing the splash means Back from the map does not return here.
                    finish();
                } else {
                    String action = IntentActionsFactory.getTutorialActivityAction();
                    miIntent = new Intent(action);
                    startActivity(miIntent);
                    // Same as for the map: the splash is finished so it is not on the back stack
                    // behind the tutorial.
                    finish();
                }
            }
        }, splashTime);
    }


    protected void trackMixpanel() {
        // Reported once for each creation of the splash screen.
        FonApp.getFonAnalytics().track("App started");
    }

}
