/*
 * Shows a web page in a WebView under a header, both taken from the launching Intent's title and
 * URL extras. With the help flag set, it reveals the menu button, and Back opens the help list
 * instead of returning to the previous screen. The header back control just finishes in every
 * case. The class is abstract, so only subclasses can be started.
 */
package com.torsarix.wifi.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

public abstract class WebActivity extends FonActivity {

	private static final String	TAG				= WebActivity.class.getName();

	/**
	 * Intent extra keys read in onCreate: two strings, and a boolean that defaults to false.
	 */
	public static final String	EXTRA_TITLE		= "EXTRA_TITLE";
	public static final String	EXTRA_URL		= "EXTRA_URL";
	public static final String	EXTRA_IS_HELP	= "EXTRA_IS_HELP";

	private boolean				isHelp			= false;

	private Typeface			medium;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);

		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);

		medium = Typeface.createFromAsset(getAssets(),
			"fonts/PFSquareSansPro-Medium.ttf");

		headerText.setText(getIntent().getStringExtra(EXTRA_TITLE));
		headerText.setTypeface(medium);

		WebView web = (WebView) findViewById(R.id.web);
		web.loadUrl(getIntent().getStringExtra(EXTRA_URL));

		isHelp = getIntent().getBooleanExtra(EXTRA_IS_HELP, false);

		if (isHelp) {
			View mi = findViewById(R.id.menu_button);
			mi.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		FonApp.getFonAnalytics().track("WebActivity started");
	}

	@Override
	public void onBackPressed() {

		// Finishing after starting the help list keeps this page from staying on the stack beneath
		// it.
		if (isHelp) {
			Intent miIntent = new Intent(
					IntentActionsFactory.getHelpListActivityAction());
			startActivity(miIntent);
			finish();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Unlike the back key, this finishes without opening the help list, even in help mode.
	 */
	@Override
	public void doBack(View v) {
		finish();
	}

}
