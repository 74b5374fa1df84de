/*
 * Adjusts the inherited map screen. It hides the stats view on creation, and it hides the
 * speed-test entry and its separators whenever WiFi or Fon connection info is shown. It then sizes
 * the info panel for the no-speed-test layout. setInfoHeight moves the sliding panel only while
 * infoAbierto is false.
 */
package com.obnonia.fon;

import android.os.Bundle;
import android.view.View;

public class MapActivity extends com.torsarix.wifi.activity.MapActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stats.setVisibility(View.GONE);
	}

	@Override
	protected void setWiFiConnectedeInfo(String ssid) {
		// The parent sets up the info first, and the views are hidden afterwards so the parent
		// cannot make them visible again.
		super.setWiFiConnectedeInfo(ssid);

		speedTest.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);

        setInfoHeight(InfoHeights.NO_SPEED_TEST_INFO_HEIGHT);

	}

	@Override
	protected void setFonConnectedInfo(String ssid, String bssid) {
		super.setFonConnectedInfo(ssid, bssid);
		
		speedTest.setVisibility(View.GONE);
        speedTestMyFonSpotsSeparator.setVisibility(View.GONE);
        myFonSpotsConnectionStatsSeparator.setVisibility(View.GONE);

        setInfoHeight(InfoHeights.NO_SPEED_TEST_INFO_HEIGHT);
        // Only the Fon case also hides the login container.
        findViewById(R.id.login_container).setVisibility(View.GONE);
	}

    @Override
    protected void setInfoHeight(InfoHeights height) {
        if (!infoAbierto) {
            int modifierY;

            // MAXIMUM and NO_SPEED_TEST both shift the panel by half its view height, and
            // DISCONNECTED shifts it by 40 percent. For a 1000-pixel view that gives 500 or 400. A
            // value not listed leaves the panel unchanged.
            switch (height) {
                case MAXIMUM_INFO_HEIGHT:
                    // The int cast truncates, so a 999-pixel view gives 499.
                    modifierY = (int) (slidingPanel.getViewHeight() * 0.5);

                    slidingPanel.setModifierY(modifierY);
                    break;

                case NO_SPEED_TEST_INFO_HEIGHT:
                    modifierY = (int) (slidingPanel.getViewHeight() * 0.5);

                    slidingPanel.setModifierY(modifierY);
                    break;

                case DISCONNECTED_INFO_HEIGHT:
                    modifierY = (int) (slidingPanel.getViewHeight() * 0.4);

                    slidingPanel.setModifierY(modifierY);
                    break;
            }
        }
    }
}
