/*
 * Credit-burning screen with no members of its own beyond FonFragmentActivity.
 */
package com.torsarix.wifi.activity;

public class FonBurnCreditActivity extends FonFragmentActivity{
}
