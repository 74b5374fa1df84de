/*
 * Shows either a sign-in form or, when credentials are configured, the stored user name with a
 * log-off button. The signedIn flag set by showSignedIn decides what doSave does. A sign-in
 * validates the credential in SignInTask off the UI thread, then either opens the map and finishes
 * or shows an error dialog. Log-off and failed sign-ins both go through clearCredentials, which
 * nulls the name and password in the stored configuration.
 */
package com.torsarix.wifi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.managers.UserManager;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;

import org.apache.http.auth.InvalidCredentialsException;

import java.io.IOException;

/**
 * Sign-in screen: stores the user name and password, checks them with the user API off the UI thread and
 * opens the map when they are accepted. With credentials stored it offers to log off instead. Opened from an
 * error notification (EXTRA_SHOW_ERROR) it first shows the text of the connection error EXTRA_ERROR.
 */
public class AccountActivity extends FonActivity {

	private static final String	TAG					= AccountActivity.class.getName();

	public static final String	EXTRA_ERROR			= "EXTRA_ERROR";
	public static final String	EXTRA_SHOW_ERROR	= "EXTRA_SHOW_ERROR";

	private EditText			editUsername;
	private EditText			editPassword;
	private Button				btnSave;
	private boolean				signedIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);
		headerText.setText(R.string.login_title);

		editUsername = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);
		btnSave = (Button) findViewById(R.id.btn_save);

		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(this);
		// Whether credentials are stored comes from FONPreferences, while the user name comes from
		// the configuration; the two are read separately.
		showSignedIn(FONPreferences.areCredentialsConfigured(this), configuration.getUsername());

		if (getIntent().getBooleanExtra(EXTRA_SHOW_ERROR, false)) {
			// A missing EXTRA_ERROR reads as 0 and is still passed to FONUtils.getConnectionError
			// for its text.
			showError(FONUtils.getConnectionError(this, getIntent().getIntExtra(EXTRA_ERROR, 0)));
		}
	}

	/**
	 * The button signs in, or, with credentials stored, logs off after a confirmation.
	 */
	public void doSave(View v) {
		// Log-off asks for confirmation first; cancel leaves the stored credentials and the form
		// as they are.
		if (signedIn) {
			new AlertDialog.Builder(this).setMessage(R.string.label_confirm_log_off)
					.setPositiveButton(R.string.btn_log_off, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							clearCredentials();
							showSignedIn(false, "");
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			return;
		}
		// The user name is trimmed but the password is not, so a password made only of spaces
		// passes the empty check.
		String username = editUsername.getText().toString().trim();
		String password = editPassword.getText().toString();
		if (username.equals("") || password.equals("")) {
			showError(getString(R.string.empty_credentials));
			return;
		}
		User.Credential credential = new User.Credential();
		credential.setType("USER_NAME");
		credential.setUserName(username);
		credential.setPassword(password);
		// Stays disabled until onPostExecute, so a second tap cannot start a parallel sign-in.
		btnSave.setEnabled(false);
		new SignInTask().execute(credential);
	}

	private void showSignedIn(boolean stored, String username) {
		signedIn = stored;
		// When signed in, the name is shown read-only and the password field is emptied and
		// hidden; when signed out, both are empty and editable.
		editUsername.setText(stored ? username : "");
		editUsername.setEnabled(!stored);
		editPassword.setText("");
		editPassword.setVisibility(stored ? View.GONE : View.VISIBLE);
		btnSave.setText(stored ? R.string.btn_log_off : R.string.btn_log_in);
	}

	private void showError(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.login_account_error_title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private void clearCredentials() {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(this);
		configuration.setUsername(null);
		configuration.setPassword(null);
		try {
			// A failed save is only logged. On log-off the form still switches to the signed-out
			// state.
			CoreLibrary.sharedInstance().saveConfiguration(this, configuration);
		} catch (IOException e) {
			Log.e(TAG, "Could not clear the credentials", e);
		}
	}

	/**
	 * Stores the credential, then logs in with it; anything but an accepted login clears it again.
	 * The result is 0 when accepted, else the text to show.
	 */
	private class SignInTask extends AsyncTask<User.Credential, Void, Integer> {

		@Override
		protected Integer doInBackground(User.Credential... credential) {
			UserManager userManager = new UserManager();
			// The generic message covers a validation that returns false and covers
			// InvalidInputException or InternalErrorException. Only InvalidCredentialsException
			// selects the wrong-credentials message.
			int result = R.string.login_account_error_generic;
			try {
				userManager.storeUserCredential(AccountActivity.this, credential[0]);
				if (userManager.validateStoredUser(AccountActivity.this)) {
					// Returning here skips clearCredentials, so an accepted credential stays
					// stored.
					return 0;
				}
			} catch (InvalidCredentialsException e) {
				result = R.string.login_account_error;
			} catch (InvalidInputException | InternalErrorException e) {
				Log.e(TAG, "Sign-in failed", e);
			}
			// Reached on every path except success, including a credential that was stored and
			// then rejected, so a rejected credential is not left in the configuration.
			clearCredentials();
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			btnSave.setEnabled(true);
			// Android resource ids are never 0, so 0 marks success and any other value is the
			// string resource to show.
			if (result == 0) {
				startActivity(new Intent(IntentActionsFactory.getFonMapActivityAction()));
				finish();
			} else {
				showError(getString(result));
			}
		}
	}
}
