package com.torsarix.wifi.activity;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * This is the panel animation listener used to move (TranslateAnimation) the panels up and down
 */
public class PanelAnimationListener implements Animation.AnimationListener {

    /**
     * The view that we want to process with our animation
     */
    protected View mView;
    /**
     * If the margins of our mView must be modified with the top or bottom values of this object we must set this value.
     * For example, if we want to move up 100px our panel we must set -100
     */
    protected int mModifier;
    /**
     * Our panel context
     */
    protected Context mContext;

    /**
     * Leaves mView null and mModifier 0; setView must be called before an animation ends, or
     * onAnimationEnd throws.
     */
    public PanelAnimationListener(Context context) {
        mContext = context;
    }

    public View getView() {
        return mView;
    }

    public void setView(View view) {
        this.mView = view;
    }

    public int getModifier() {
        return mModifier;
    }

    public void setModifier(int modifier) {
        this.mModifier = modifier;
    }

    public PanelAnimationListener(View view, int modifier, Context context) {
        mView = view;
        this.mModifier = modifier;
        mContext = context;
    }


    /**
     * The TranslateAnimation moves only the drawing, so the margins are shifted here to make the
     * move real. The view's params must be RelativeLayout.LayoutParams. Example: a modifier of 300
     * adds 300 to topMargin and subtracts 300 from bottomMargin.
     */
    public void onAnimationEnd(Animation animation) {
        // A positive modifier increases the top margin and decreases the bottom margin; a negative one does the opposite.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        lp.topMargin += mModifier;
        lp.bottomMargin -= mModifier;
        mView.setLayoutParams(lp);

    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }


}
