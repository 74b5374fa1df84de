package com.torsarix.wifi.activity;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.torsarix.wifi.R;

/**
 * Holds the map and info panels. initializePanelAnimation must have run before moveInfo() is
 * called, or modifierY is still 0.
 */
public class SlidingPanel {

    /**
     * View panel where will be shown the Cartodb map
     */
    public View viewContainer;

    /**
     * Panel that contains our indicator of info panel
     */
    public View handler;

    /**
     * Main panel container with two inners panels (top and bottom panels). The top contain the map.
     */
    public View mainContainer;
    /**
     * Just this panel will be scrollable.
     */
    public View infoPanel;
    /**
     * Height of the top panel
     */
    public int viewHeight;
    /**
     * Vertical offset used to move the info panel
     */
    public int modifierY;
    /**
     * Bottom header title. Normaly the spotName
     */
    public View infoHeader;
    /**
     * Animation listener to listen animation events
     */
    private PanelAnimationListener animationListener;
    /**
     * Optional view whose height is set to the same height as the scroll view
     */
    private View scrollableView;

    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    public SlidingPanel(View infoPanel, View infoHeader, View handler, View mainContainer, View viewContainer, PanelAnimationListener animationListener) {
        this.infoPanel = infoPanel;
        this.infoHeader = infoHeader;
        this.handler = handler;
        this.mainContainer = mainContainer;
        this.viewContainer = viewContainer;
        this.animationListener = animationListener;

    }

    /**
     * Initialize all positions, sizes,etc for the infoPanel
     */
    public void initializePanelAnimation() {

        // Sizes are only known after layout. The listener removes itself on its first call, so it
        // runs once.
        ViewTreeObserver vto = infoPanel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                infoPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout mapCon = (RelativeLayout) viewContainer;
                LinearLayout mainCon = (LinearLayout) mainContainer;
                int handlerHeight = handler.getHeight();
                // This will be the scroll view (if any) that contains the different items and the button
                ScrollView sc = (ScrollView) infoPanel.findViewById(R.id.scroll_extra_info);

                // Example: main container 1000px and header 100px give a viewHeight of 900.
                viewHeight = mainCon.getHeight() - infoHeader.getHeight();
                mapCon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
                // With a 50px handler, this is 850. The info panel starts pushed down by that
                // amount.
                modifierY = viewHeight - handlerHeight;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) infoPanel.getLayoutParams();

                lp.topMargin += modifierY;
                lp.bottomMargin -= modifierY;
                infoPanel.setLayoutParams(lp);
                // modifierY is reused as the slide distance, 60% of viewHeight truncated: 900
                // gives 540.
                modifierY = (int) (viewHeight * 0.6);
                // We set the height of the scrollView with 60% of the height
                if (sc != null) {
                    sc.getLayoutParams().height = modifierY;
                }
                if (scrollableView != null){
                    scrollableView.getLayoutParams().height = modifierY;
                }

            }
        });
    }

    /**
     * Uses the current modifierY; a positive value moves the panel down.
     */
    public void moveInfo() {
        moveInfo(modifierY);
    }


    /**
     * Move down/up the infoPanel
     */
    public void moveInfo(int newModifierY) {

        // Moves from 0 to newModifierY pixels vertically over 100 ms.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, newModifierY);

        anim.setDuration(100);
        anim.setInterpolator(new LinearInterpolator());
        // Avoid come back to original position when the animation finish
        anim.setFillEnabled(true);
        // No fill is kept because the listener's margin change places the view at its end
        // position.
        anim.setFillAfter(false);
        anim.setFillBefore(false);
        // Update the animation listener with the new modifier and the new panel instance
        this.animationListener.setView(infoPanel);
        this.animationListener.setModifier(newModifierY);
        anim.setAnimationListener(this.animationListener);
        this.infoPanel.startAnimation(anim);
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getModifierY() {
        return modifierY;
    }

    public void setModifierY(int modifierY) {
        this.modifierY = modifierY;
    }
}
