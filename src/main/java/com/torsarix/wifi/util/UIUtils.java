package com.torsarix.wifi.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * View setters that do nothing when the view is absent from the current layout.
 */
public class UIUtils {

	public static void setText(TextView view, int resId) {
		if (view != null) {
			view.setText(resId);
		}
	}

	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setDrawable(TextView view, Drawable drawable) {
		if (view != null) {
			view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}
}
