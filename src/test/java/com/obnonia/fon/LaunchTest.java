/*
 * Checks where the splash screen leads, and how CredentialsActivity takes credentials from another
 * app. Credentials go in as Base64 JSON in a "store_credentials" extra. The activity answers at
 * once with a Base64 JSON "result" holding Code and Action, plus Message when it refuses. Each
 * test then reads the action of the screen the splash starts, which depends on whether a user is
 * stored.
 */
package com.obnonia.fon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;



import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static String nextScreenAfterSplash() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Runs the main-looper work due within one second, after which the splash is expected to
		// have started the next screen and finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getAction();
	}

	private static JSONObject storeCredentials(String json) throws Exception {
		Intent intent = new Intent(CredentialsActivity.STORE_CREDENTIALS)
				.putExtra("store_credentials", Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT));
		// Only create() is needed because the activity must handle the intent and finish in
		// onCreate. RESULT_OK is asserted even for a refused request, so success or refusal shows
		// only in the JSON Code.
		CredentialsActivity activity = Robolectric.buildActivity(CredentialsActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String result = shadowOf(activity).getResultIntent().getStringExtra("result");
		return new JSONObject(new String(Base64.decode(result, Base64.DEFAULT), "UTF-8"));
	}

	@Test
	public void withoutCredentialsTheSplashOpensTheAccountScreen() {
		assertEquals("com.obnonia.fon.ACCOUNT_ACTION", nextScreenAfterSplash());
	}

	@Test
	public void credentialsStoredByAnotherAppLeadTheSplashToTheMap() throws Exception {
		JSONObject result = storeCredentials("{\"Username\":\"alice\",\"Password\":\"secret\"}");
		assertEquals(CredentialsActivity.RESULT_OK, result.getInt("Code"));
		assertEquals(CredentialsActivity.STORE_CREDENTIALS, result.getString("Action"));
		assertEquals("alice", HotspotTestSupport.configuration().getUsername());
		assertEquals("com.obnonia.fon.MAP_ACTION", nextScreenAfterSplash());
	}

	@Test
	public void anEmptyUserNameIsRefusedAndNothingIsStored() throws Exception {
		JSONObject result = storeCredentials("{\"Username\":\"\",\"Password\":\"secret\"}");
		assertEquals(CredentialsActivity.RESULT_USERNAME_NOT_FOUND, result.getInt("Code"));
		assertEquals("The user name is missing.", result.getString("Message"));
		// The splash still opens the account screen, which shows that the refused request stored
		// no user.
		assertEquals("com.obnonia.fon.ACCOUNT_ACTION", nextScreenAfterSplash());
	}
}
