package com.torsarix.wifi.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's screens with the shared header (layout header: header_layout, header_title and a back button).
 */
public class FonActivity extends Activity {

	protected ViewGroup headerLayout;
	protected TextView headerText;

	/** The header's back button. */
	public void doBack(View v) {
		finish();
	}
}
