package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment (the SDK cannot be had here; the served ones
 * are androidx-based and have no getMap()): a support-v4 fragment whose view shows the GoogleMap
 * stand-in. getMap() is null until the view exists.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapView view = new MapView(inflater.getContext());
		map = new GoogleMap(view);
		return view;
	}

	public final GoogleMap getMap() {
		return map;
	}

	private class MapView extends View {
		MapView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			map.draw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return map.onTouch(event);
		}
	}
}
