package net.hockeyapp.android;

/**
 * Stand-in for the HockeyApp SDK's listener: the settings the app overrides.
 */
public abstract class CrashManagerListener {

	public boolean ignoreDefaultHandler() {
		return false;
	}

	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
