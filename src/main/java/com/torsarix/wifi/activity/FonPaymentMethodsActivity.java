/*
 * Payment methods screen with no members of its own beyond FonActivity.
 */
package com.torsarix.wifi.activity;

public class FonPaymentMethodsActivity extends FonActivity {
}
