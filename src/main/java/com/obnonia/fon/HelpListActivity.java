/*
 * Opens the help page for a tapped list row. On a large screen it loads the page into the embedded
 * web view and highlights the row. Otherwise it starts the web activity with the URL and title,
 * then closes this list.
 */
package com.obnonia.fon;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.torsarix.wifi.util.IntentActionsFactory;

public class HelpListActivity extends com.torsarix.wifi.activity.HelpListActivity {

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // The list position picks the file directly, so position 2 gives HTML_PREFIX plus the
        // language folder plus "/2.html".
        String url = HTML_PREFIX + getString(R.string.html_language_folder) + "/" + pos + ".html";
        if (largeScreen) {
            web.loadUrl(url);
            webTitle.setText(getString(R.string.help_title));
            selectView(pos);
        } else {
            Intent i = new Intent(IntentActionsFactory.getWebActivityAction());
            i.putExtra("EXTRA_URL", url);
            i.putExtra("EXTRA_TITLE", getString(R.string.help_title));
            i.putExtra("EXTRA_IS_HELP", true);
            startActivity(i);
            finish();
        }
    }
}
