/*
 * Draws a pie of percentage values inside an oval set by setGeometry. setData stores values and
 * colours and marks the view ready. onDraw paints only in that state and then switches to the
 * drawn state, so later redraws paint nothing until setData or setState makes it ready again.
 * setGeometry must be called before the first ready draw, or the oval is null.
 */
package com.torsarix.wifi.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PieChart extends View {

	public static final int WAIT = 0, IS_READY_TO_DRAW = 1, IS_DRAW = 2;
	private int[] colors, data;
	private int mState = WAIT;
	private int mWidth, mHeight, mGapleft, mGapright, mGapBottm, mGapTop;
	private Paint mBagpaints = new Paint();
	private Paint mLinePaints = new Paint();
	private final static float START_INC = -90;
	private float mStart, mSweep;
	private RectF mOvals;

	public PieChart(Context context, AttributeSet attr) {

		super(context, attr);

		Log.w(" double cons ", " double cons");

	}

	public PieChart(Context context) {

		super(context);

		Log.w(" single cons ", " single cons");

	}

	/** The main operation block, it draws the pie chart */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (mState == IS_READY_TO_DRAW) {

			// Draw without any animation effect
			mBagpaints.setAntiAlias(true);
			mBagpaints.setStyle(Paint.Style.FILL);
			// Back ground color apply
			mBagpaints.setColor(0x88FF0000);
			mBagpaints.setStrokeWidth(0);

			mLinePaints.setAntiAlias(true);
			mLinePaints.setColor(colors[0]);
			mLinePaints.setStrokeWidth(1);
			mLinePaints.setStyle(Paint.Style.STROKE);

			// Draws a full 360 degree outline in the first colour; the start angle makes no
			// difference for a full sweep.
			canvas.drawArc(mOvals, mStart, 360, true, mLinePaints);

			mStart = START_INC;
			for (int i = 0; i < data.length; i++) {
				mBagpaints.setColor(colors[i]);
				// Each value is a percentage: 25 sweeps 90 degrees, starting at -90, the top.
				// colors needs at least as many entries as data.
				mSweep = data[i] / 100.0f * 360.0f;
				canvas.drawArc(mOvals, mStart, mSweep, true, mBagpaints);

				mStart += mSweep;
			}

			mState = IS_DRAW;
		}
	}

	public void setGeometry(int width, int height, int gapleft, int gapright,
			int gaptop, int gapbottom, int overlayid) {
		mWidth = width;
		mHeight = height;
		mGapleft = gapleft;
		mGapright = gapright;
		mGapBottm = gapbottom;
		mGapTop = gaptop;
		// For example, 200 by 200 with every gap 10 gives the oval (10, 10, 190, 190).
		mOvals = new RectF(mGapleft, mGapTop, mWidth - mGapright, mHeight
				- mGapBottm);
	}

	public void setData(int[] data, int[] colors) {

		this.data = data;
		this.colors = colors;
		mState = IS_READY_TO_DRAW;
	}

	public void setState(int state) {

		mState = state;
	}

}
