package com.torsarix.wifi.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.wifi.R;

/**
 * Lists the help questions (help_question_list); the subclass opens the answer page of the tapped
 * question, assets/&lt;html_language_folder&gt;/&lt;position&gt;.html under HTML_PREFIX.
 */
public abstract class HelpListActivity extends FonActivity implements AdapterView.OnItemClickListener {

	protected static final String	HTML_PREFIX	= "file:///android_asset/";

	/**
	 * Nothing in this class sets this to true (no layout shows the page beside the list), so web and
	 * webTitle stay unset and the page opens in WebActivity.
	 */
	protected boolean				largeScreen	= false;
	protected WebView				web;
	protected TextView				webTitle;

	private ListView				list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_list);

		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);
		headerText.setText(R.string.help_title);

		list = (ListView) findViewById(R.id.help_list);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.help_list_item, R.id.question_title,
				getResources().getStringArray(R.array.help_question_list)));
		list.setOnItemClickListener(this);
	}

	/**
	 * Marks the question whose answer is shown.
	 */
	protected void selectView(int pos) {
		list.setItemChecked(pos, true);
	}
}
