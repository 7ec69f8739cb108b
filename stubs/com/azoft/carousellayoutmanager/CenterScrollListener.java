package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for the CarouselLayoutManager library's CenterScrollListener (not served here): when
 * a scroll of a CarouselLayoutManager stops, the item nearest the centre is scrolled onto it.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    // True while the snap this listener started is running, so its own stop starts no other.
    private boolean centralizando;

    @Override
    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof CarouselLayoutManager)) {
            return;
        }
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            centralizando = false;
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (centralizando) {
                centralizando = false;
                return;
            }
            final CarouselLayoutManager carrossel = (CarouselLayoutManager) layoutManager;
            final int distancia = carrossel.distanciaAoCentro();
            if (distancia != 0) {
                centralizando = true;
                if (carrossel.getOrientation() == CarouselLayoutManager.HORIZONTAL) {
                    recyclerView.smoothScrollBy(distancia, 0);
                } else {
                    recyclerView.smoothScrollBy(0, distancia);
                }
            }
        }
    }
}
