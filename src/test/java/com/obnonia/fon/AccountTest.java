/*
 * Drives the account screen under Robolectric. Each test launches the screen by its intent action,
 * fills the user name and password fields, clicks the save button and reads the newest alert
 * dialog. It then checks the configuration through HotspotTestSupport and which activity was
 * started next. Sign-in finishes asynchronously, so signIn polls the button's enabled state while
 * idling the main looper. One test instead starts NotificationHandlerService with an error extra
 * and follows the activity that service opens.
 */
package com.obnonia.fon;

import static com.obnonia.fon.ScreenTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account screen against the user API stand-in (stubs/server/eamuser.py, users in eamusers.txt). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static Activity account() throws Exception {
		return launch(new Intent("com.obnonia.fon.ACCOUNT_ACTION"));
	}

	/** Types the credentials, taps the button and waits for the sign-in to finish; returns the dialog text. */
	private static String signIn(Activity account, String user, String password) throws Exception {
		((EditText) account.findViewById(R.id.edit_username)).setText(user);
		((EditText) account.findViewById(R.id.edit_password)).setText(password);
		Button button = account.findViewById(R.id.btn_save);
		button.performClick();
		// The loop relies on the button staying disabled while sign-in runs. Up to 1000 rounds of
		// 20 ms give it about 20 seconds. Idling the main looper each round runs work posted back
		// to the UI thread, including whatever re-enables the button.
		for (int i = 0; i < 1000 && !button.isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here if the 20 seconds ran out, so the dialog of an unfinished sign-in is never
		// read.
		assertTrue("sign-in still running", button.isEnabled());
		return dialogText();
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was ever shown or the latest one is no longer showing, so a sign-in
		// without any message reads as null.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aKnownUserSignsInAndReachesTheMap() throws Exception {
		Activity account = account();
		// A successful sign-in shows no dialog, finishes the account screen and starts the map
		// screen, and the typed credentials end up in the stored configuration.
		assertNull(signIn(account, "alice", "secret"));
		assertTrue(account.isFinishing());
		assertEquals("com.obnonia.fon.MAP_ACTION", shadowOf(account).getNextStartedActivity().getAction());
		assertEquals("alice", HotspotTestSupport.configuration().getUsername());
		assertEquals("secret", HotspotTestSupport.configuration().getPassword());
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordIsRefusedAndNothingStays() throws Exception {
		Activity account = account();
		// Both attempts reuse the same screen. Afterwards no activity was started and no user name
		// was stored.
		assertEquals(account.getString(R.string.empty_credentials), signIn(account, "alice", ""));
		assertEquals(account.getString(R.string.login_account_error), signIn(account, "alice", "wrong"));
		assertNull(shadowOf(account).getNextStartedActivity());
		assertNull(HotspotTestSupport.configuration().getUsername());
	}

	@Test
	public void tappingAnErrorNotificationShowsTheConnectionError() throws Exception {
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationHandlerService.class)
				.putExtra(NotificationHandlerService.EXTRA_ACTION, NotificationHandlerService.ACTION_HANDLE_ERROR)
				.putExtra(NotificationHandlerService.EXTRA_ERROR, 905);
		// create() and then startCommand deliver the tap intent as the system would. The activity
		// the service starts is not necessarily recorded at once, so the loop polls the
		// application's started-activity queue for up to about five seconds (500 × 10 ms).
		Robolectric.buildService(NotificationHandlerService.class, tap).create().startCommand(0, 1);
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(10);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Activity account = launch(next);
		assertEquals(AccountActivity.class, account.getClass());
		// Error code 905 from the intent is expected to open the account screen with the
		// notif_user_limit_exceeded text in a dialog.
		assertEquals(account.getString(R.string.notif_user_limit_exceeded), dialogText());
	}

	@Test
	public void storedCredentialsAreLoggedOffAfterConfirming() throws Exception {
		HotspotTestSupport.storeCredentials("alice", "secret");
		Activity account = account();
		Button button = account.findViewById(R.id.btn_save);
		assertEquals(account.getString(R.string.btn_log_off), button.getText().toString());
		button.performClick();
		assertEquals(account.getString(R.string.label_confirm_log_off), dialogText());
		// Log-off first asks for confirmation. Clicking the positive button and idling the looper
		// lets the log-off run, after which the user name is cleared and the button reads log-in
		// again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(HotspotTestSupport.configuration().getUsername());
		assertEquals(account.getString(R.string.btn_log_in), button.getText().toString());
	}

	@Test
	public void refusalsOfTheUserApiMapToTheirTexts() throws Exception {
		Activity account = account();
		// unknown user and a suspended account (its fault is an INVALID_INPUT code) are refusals
		assertEquals(account.getString(R.string.login_account_error), signIn(account, "nobody", "secret"));
		assertEquals(account.getString(R.string.login_account_error), signIn(account, "carol", "letmein"));
		// an invalid-input fault is not a refusal of the credentials
		assertEquals(account.getString(R.string.login_account_error_generic),
				signIn(account, new String(new char[65]).replace('\0', 'x'), "secret"));
		assertNull(HotspotTestSupport.configuration().getUsername());
	}
}
