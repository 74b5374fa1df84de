/*
 * Launches the help, web and preferences screens by their intent actions and checks them through
 * their views. The help list's rows are compared with the string array of questions. The WebView's
 * last loaded URL and header title are compared with the intent extras. The settings list's
 * auto-connect row is compared with what FONPreferences reads back. Navigation is checked through
 * the next started activity and whether the current screen is finishing.
 */
package com.obnonia.fon;

import static com.obnonia.fon.ScreenTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.wifi.util.FONPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help list, its answer pages in the web screen, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {

	@Test
	public void aHelpQuestionOpensItsPageAndBackReturnsToTheList() throws Exception {
		Activity help = launch(new Intent("com.obnonia.fon.HELP_ACTION"));
		ListView list = help.findViewById(R.id.help_list);
		assertEquals(help.getResources().getStringArray(R.array.help_question_list).length, list.getCount());
		// Position 2 opens en/2.html, so each answer page is named by its list position inside the
		// language folder. The help screen finishes itself when it opens the page.
		list.performItemClick(null, 2, 2);
		Intent page = shadowOf(help).getNextStartedActivity();
		assertEquals("file:///android_asset/en/2.html", page.getStringExtra("EXTRA_URL"));
		assertTrue(help.isFinishing());

		// A page opened from the help list gets the help title in its header and shows the menu
		// button. Pressing back there starts the help list again and finishes the web screen.
		Activity web = launch(page);
		assertEquals(help.getString(R.string.help_title), ((TextView) web.findViewById(R.id.header_title)).getText());
		assertEquals(page.getStringExtra("EXTRA_URL"), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.findViewById(R.id.menu_button).getVisibility());
		web.onBackPressed();
		assertEquals("com.obnonia.fon.HELP_ACTION", shadowOf(web).getNextStartedActivity().getAction());
		assertTrue(web.isFinishing());
	}

	@Test
	public void everyHelpQuestionHasAnAnswerPage() throws Exception {
		Activity help = launch(new Intent("com.obnonia.fon.HELP_ACTION"));
		int questions = help.getResources().getStringArray(R.array.help_question_list).length;
		for (int pos = 0; pos < questions; pos++) {
			// open throws if a page file is absent, so the test fails for any question position
			// without its page; the folder name comes from a string resource.
			help.getAssets().open(help.getString(R.string.html_language_folder) + "/" + pos + ".html").close();
		}
	}

	@Test
	public void theWebScreenShowsThePageOfItsExtras() throws Exception {
		Activity web = launch(new Intent("com.obnonia.fon.WEB_ACTION").putExtra("EXTRA_TITLE", "Terms")
				.putExtra("EXTRA_URL", "file:///android_asset/en/0.html"));
		assertEquals("Terms", ((TextView) web.findViewById(R.id.header_title)).getText());
		assertEquals("file:///android_asset/en/0.html", shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
		// Opened straight through WEB_ACTION, the page shows the title from EXTRA_TITLE and the
		// menu button is GONE.
		assertEquals(View.GONE, web.findViewById(R.id.menu_button).getVisibility());
	}

	@Test
	public void autoConnectSwitchedOffInSettingsReachesFONPreferences() throws Exception {
		PreferenceActivity settings = (PreferenceActivity) launch(new Intent("com.obnonia.fon.PREFERENCES_ACTION"));
		String key = settings.getString(R.string.pref_auto_connect);
		ListView list = settings.getListView();
		// Row 1 of the settings list must be the auto-connect preference. Clicking it toggles the
		// preference from its default of on, and FONPreferences then reads the stored false.
		assertEquals(key, ((Preference) list.getItemAtPosition(1)).getKey());
		assertTrue(FONPreferences.isAutoConnectEnabled(settings));
		list.performItemClick(null, 1, 1);
		assertFalse(FONPreferences.isAutoConnectEnabled(settings));
	}
}
