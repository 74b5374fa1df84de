/*
 * Takes a Base64-encoded JSON message from an intent extra, pulls out a username and password,
 * stores them in the core library configuration, and replies with a Base64-encoded JSON message in
 * the result intent. onCreate calls extractUsernameAndPassword, and every branch of that method
 * calls createResponseMessage exactly once. createResponseMessage sets responseMessage and then
 * calls finish from its finally block. The overridden finish puts responseMessage into the result.
 * The activity result code is always Activity.RESULT_OK, and the real outcome travels in the
 * reply's Code field.
 */
package com.obnonia.fon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsActivity extends Activity {
	private static final String TAG = CredentialsActivity.class
			.getCanonicalName();

	public static final String STORE_CREDENTIALS = "com.obnonia.fon.STORE_CREDENTIALS";

	/**
	 * These codes go only into the reply's Code field. This RESULT_OK hides the inherited
	 * Activity.RESULT_OK, which is why finish names Activity.RESULT_OK in full.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_UNKNOWN_ERROR = -1;
	public static final int RESULT_ERROR_STORING = 100;
	public static final int RESULT_ERROR_PARSING = 101;
	public static final int RESULT_USERNAME_NOT_FOUND = 102;
	public static final int RESULT_PASSWORD_NOT_FOUND = 103;

	private static final String USERNAME_FIELD = "Username";
	private static final String PASSWORD_FIELD = "Password";
	private static final String ACTION_FIELD = "Action";
	private static final String CODE_FIELD = "Code";
	private static final String MESSAGE_FIELD = "Message";

	/**
	 * Set by createResponseMessage just before it calls finish. It stays null if finish runs any
	 * other way.
	 */
	private String responseMessage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs synchronously and always ends in finish, so no layout is ever set.
		extractUsernameAndPassword();
	}

	private void extractUsernameAndPassword() {
		Intent intent = getIntent();
		// Any other action, or a missing one, falls to the final else and gets
		// RESULT_UNKNOWN_ERROR.
		if (STORE_CREDENTIALS.equals(intent.getAction())) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				Log.e(TAG, "EXTRAS == NULL");
				createResponseMessage(RESULT_UNKNOWN_ERROR, getResources()
						.getText(R.string.credentials_unknown_error).toString());
			} else {
				// The extra key differs from the action string.
				String extrasText = extras.getString("store_credentials");

				if (extrasText != null) {
					try {
						// Base64.decode throws IllegalArgumentException on malformed input, and
						// the outer catch reports that as RESULT_ERROR_PARSING.
						byte[] result = Base64.decode(extrasText, Base64.DEFAULT);
						String resultText = new String(result, "UTF-8");
						try {
							JSONObject json = new JSONObject(resultText);
							// getString throws JSONException when a key is absent, so a missing
							// field is reported as RESULT_ERROR_PARSING. An empty value gets the
							// not-found codes instead.
							String username = json.getString(USERNAME_FIELD);
							String password = json.getString(PASSWORD_FIELD);
							// The username is checked first, so if both are empty the reply code
							// is 102.
							if (username == null || username.equals("")) {
								Log.e(TAG, "USERNAME NOT FOUND");
								createResponseMessage(
										RESULT_USERNAME_NOT_FOUND,
										getResources()
												.getText(
														R.string.credentials_username_not_found)
												.toString());
							} else if (password == null
									|| password.equals("")) {
								Log.e(TAG, "PASSWORD NOT FOUND");
								createResponseMessage(
										RESULT_PASSWORD_NOT_FOUND,
										getResources()
												.getText(
														R.string.credentials_password_not_found)
												.toString());
							} else {
								// Save credentials...
								CMConfiguration cmConfiguration = CoreLibrary
										.sharedInstance().loadConfiguration(this);
								// The stored configuration is loaded first so its other settings
								// survive, and only the username and password are replaced.
								cmConfiguration.setUsername(username);
								cmConfiguration.setPassword(password);
								try {
									CoreLibrary.sharedInstance().saveConfiguration(this, cmConfiguration);
								} catch (IOException e1) {
									Log.e(TAG, "EXCEPTION STORING CREDENTIALS", e1);
									createResponseMessage(RESULT_ERROR_STORING, getResources()
											.getText(R.string.credentials_error_storing_credentials).toString());
									// Returning here keeps the success reply from being built,
									// since that would call finish a second time.
									return;
								}

								Log.d(TAG, "Credentials stored successfully");
								createResponseMessage(
										RESULT_OK,
										getResources().getText(
												R.string.credentials_ok)
												.toString());
							}
						} catch (JSONException e) {
							Log.e(TAG, "EXCEPTION PARSING JSON CREDENTIALS MESSAGE", e);
							createResponseMessage(RESULT_ERROR_PARSING,
									getResources().getText(
											R.string.credentials_error_parsing_message).toString());
						}
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						Log.e(TAG, "EXCEPTION DECODING BASE64 CREDENTIALS MESSAGE", e);
						createResponseMessage(RESULT_ERROR_PARSING,
								getResources().getText(
										R.string.credentials_error_parsing_message).toString());
					}
				} else {
					Log.e(TAG, "EXTRAS_TEXT == NULL");
					createResponseMessage(
							RESULT_UNKNOWN_ERROR,
							getResources().getText(
									R.string.credentials_unknown_error)
									.toString());
				}
			}
		} else {
			// Any other request is answered too, so the activity always finishes.
			Log.e(TAG, "ACTION != STORE_CREDENTIALS");
			createResponseMessage(RESULT_UNKNOWN_ERROR, getResources()
					.getText(R.string.credentials_unknown_error).toString());
		}
	}

	private void createResponseMessage(int resultCode, String message) {
		JSONObject json = new JSONObject();
		try {
			json.put(ACTION_FIELD, STORE_CREDENTIALS);
			json.put(CODE_FIELD, resultCode);
			json.put(MESSAGE_FIELD, message);
			// Starts empty so the Base64 step below always has an array to encode.
			byte[] bytes = new byte[0];
			try {
				bytes = json.toString().getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "EXCEPTION ENCODING BASE64 RESPONSE MESSAGE",
						e);
				responseMessage = "EXCEPTION ENCODING BASE64 RESPONSE MESSAGE: " + e.getMessage();
			}
			// Base64.DEFAULT is the same flag used for decoding the request.
			responseMessage = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (JSONException e) {
			Log.e(TAG, "EXCEPTION CREATING JSON RESPONSE MESSAGE", e);
			responseMessage = "EXCEPTION CREATING JSON RESPONSE MESSAGE: " + e.getMessage();
		} finally {
			// Runs even when building the JSON throws, so the caller always gets a result.
			finish();
		}
	}

	/**
	 * Puts responseMessage under the "result" extra. When this activity is embedded in a parent,
	 * the result is set on the parent instead.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("result", responseMessage);
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, data);
		} else {
			getParent().setResult(Activity.RESULT_OK, data);
		}

		super.finish();
	}
}
