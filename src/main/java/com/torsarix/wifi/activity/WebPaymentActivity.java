/*
 * Declares an activity with no members of its own beyond FonActivity.
 */
package com.torsarix.wifi.activity;

public class WebPaymentActivity extends FonActivity {

}
