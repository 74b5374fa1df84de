package com.obnonia.fon;

import android.content.Intent;
import android.os.Handler;

import com.torsarix.wifi.util.IntentActionsFactory;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class SplashScreen extends com.torsarix.wifi.activity.SplashScreen {

	@Override
	protected void startNextScreenWithDelay(int splashTime) {
		/* New Handler to start the next screen
		 * and close this Splash-Screen after the given delay.*/
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				/* Left with Back during the splash: no next screen.*/
				if (isFinishing()) {
					return;
				}
				if (userName == null || userName.equals("") || password == null || password.equals("")) {
					/* No stored credentials: start the account screen.*/
					Intent miIntent = new Intent(IntentActionsFactory
							.getAccountActivityAction());
					startActivity(miIntent);
				} else {
					/* Credentials available: start the map screen.*/
					Intent miIntent = new Intent(IntentActionsFactory
							.getFonMapActivityAction());
					startActivity(miIntent);
				}

				finish();
			}
		}, splashTime);
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkForCrashes();
	}

	private void checkForCrashes() {
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
			@Override
			public boolean ignoreDefaultHandler() {
				return true;
			}

			@Override
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		});
	}
}
