package com.azoft.carousellayoutmanager;

import android.view.View;

/**
 * Stand-in for the CarouselLayoutManager library's zoom effect (not served here): the centred
 * item at full size, the others smaller the further they are from the centre.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(final View child, final float itemPositionToCenterDiff, final int orientation) {
        final float escala = 1f / (1f + 0.5f * Math.abs(itemPositionToCenterDiff));
        child.setScaleX(escala);
        child.setScaleY(escala);
    }
}
