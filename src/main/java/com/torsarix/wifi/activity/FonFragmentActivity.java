package com.torsarix.wifi.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragment screens (the credit screens), as FonActivity is of the others.
 */
public class FonFragmentActivity extends FragmentActivity {
}
