/*
 * Slides a side menu in from the right while pushing the map layout left by the menu's width, and
 * back again. The constructor runs first, then initializeMenuAnimations and
 * initializeMapAnimations. The map one must run after the map has been laid out, because it
 * records its current width and height. toggleSliding then picks the direction from isMapSlideOut.
 * Only the map animations report to this listener, and onAnimationEnd turns their end state into
 * layout margins and flips the flag.
 */
package com.torsarix.wifi.util;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsarix.wifi.activity.MapActivity;

public class MenuAnimation implements Animation.AnimationListener {

	LinearLayout mapLayout;
	RelativeLayout menuLayout;
	// control variables
	private boolean isMapSlideOut = false;
	/**
	 * Static, so the size recorded by the latest initializeMapAnimations call is shared by every
	 * instance.
	 */
	private static int mapLayoutWidth;
	private static int mapLayoutHeight;
	private int menuLayoutWidth;
	private int deviceWidth;
	private Animation menuSlideIn;
	private Animation menuSlideOut;
	private Animation mapSlideIn;
	private Animation mapSlideOut;
	private int duration = 500; // animation duration
	MapActivity mapAct; // reference to MapActivity

	// Constructor
	public MenuAnimation(MapActivity mapAct, int menuLayout_width) {
		this.mapAct = mapAct;
		this.menuLayoutWidth = menuLayout_width;

		DisplayMetrics displaymetrics = mapAct.getResources()
				.getDisplayMetrics();
		deviceWidth = displaymetrics.widthPixels;
	}

	public void initializeMenuAnimations(RelativeLayout MenuLayout) {
		this.menuLayout = MenuLayout;
		menuSlideIn = new TranslateAnimation(menuLayoutWidth, 0, 0, 0);
		menuSlideOut = new TranslateAnimation(0, menuLayoutWidth, 0, 0);
		menuSlideIn.setDuration(duration);
		menuSlideOut.setDuration(duration);
	}

	public void initializeMapAnimations(LinearLayout MapLayout) {
		this.mapLayout = MapLayout;
		mapLayoutWidth = this.mapLayout.getWidth();
		mapLayoutHeight = this.mapLayout.getHeight();
		mapSlideIn = new TranslateAnimation(0, menuLayoutWidth, 0, 0);
		mapSlideIn.setAnimationListener(this);
		mapSlideIn.setDuration(duration);

		mapSlideOut = new TranslateAnimation(0, -menuLayoutWidth, 0, 0);
		mapSlideOut.setDuration(duration);
		mapSlideOut.setAnimationListener(this);
	}

	/**
	 * The flag changes only in onAnimationEnd, so a second call before the map animation finishes
	 * repeats the same direction.
	 */
	public void toggleSliding() {
		if (isMapSlideOut) {
			menuLayout.startAnimation(menuSlideOut);
			menuLayout.setVisibility(View.INVISIBLE);
			mapLayout.startAnimation(mapSlideIn);
		} else {
			mapLayout.startAnimation(mapSlideOut);
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(menuSlideIn);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The translation is cleared and replaced by margins. For example, with a 300 px menu the
		// map gets leftMargin -300 and rightMargin 300, which keeps it shifted after the animation
		// is gone.
		mapLayout.clearAnimation();
		if (isMapSlideOut)
			setMenuIn();
		else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					mapLayoutWidth, mapLayoutHeight);
			params.leftMargin = -menuLayoutWidth;
			params.rightMargin = menuLayoutWidth;

			mapLayout.setLayoutParams(params);
			isMapSlideOut = true;
		}
	}

	public void setMenuIn() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				mapLayoutWidth, mapLayoutHeight);
		mapLayout.setLayoutParams(params);
		isMapSlideOut = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
