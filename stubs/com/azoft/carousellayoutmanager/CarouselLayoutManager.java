package com.azoft.carousellayoutmanager;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CarouselLayoutManager library (not served here), handing on to RecyclerView's
 * LinearLayoutManager. Items are taken to be all the size of the first one (as in a carousel);
 * the RecyclerView gets a padding of half its size less half an item on each side (and stops
 * clipping to it), so the first and the last item can be centred too. The centred item is the
 * one whose centre is nearest the RecyclerView's centre; after every layout and scroll the
 * item-selection listeners hear its adapter position whenever it changes (INVALID_POSITION while
 * there is none). scrollToPosition and smoothScrollToPosition bring the item to the centre.
 * The circular layout flag is accepted but not followed: the list has two ends.
 */
public class CarouselLayoutManager extends LinearLayoutManager {

    public static final int INVALID_POSITION = -1;

    /**
     * Told of the adapter position of the centred item whenever it changes.
     */
    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /**
     * Lets a child be transformed after each layout and scroll, by how far it is from the
     * centre: itemPositionToCenterDiff is 0 for the centred item, 1 for one item to the end,
     * -1 for one to the start and so on.
     */
    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final List<OnCenterItemSelectionListener> onItemSelectionListeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private RecyclerView recyclerView;
    private int centerItemPosition = INVALID_POSITION;
    // Last position asked for by scrollToPosition/smoothScrollToPosition: it wins a tie for the
    // centre (items of no size all sit on it).
    private int posicaoPedida = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(final int orientation, final boolean circleLayout) {
        super(null, orientation, false);
    }

    public void setPostLayoutListener(final PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(final OnCenterItemSelectionListener listener) {
        onItemSelectionListeners.add(listener);
    }

    public int getCenterItemPosition() {
        return centerItemPosition;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = null;
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        if (!state.isPreLayout()) {
            ajustarMargens(recycler, state);
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onLayoutCompleted(final RecyclerView.State state) {
        super.onLayoutCompleted(state);
        aposMover();
    }

    @Override
    public int scrollHorizontallyBy(final int dx, final RecyclerView.Recycler recycler,
            final RecyclerView.State state) {
        final int rolado = super.scrollHorizontallyBy(dx, recycler, state);
        aposMover();
        return rolado;
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler,
            final RecyclerView.State state) {
        final int rolado = super.scrollVerticallyBy(dy, recycler, state);
        aposMover();
        return rolado;
    }

    /**
     * With the padding set by the layout, an item whose start sits at the padding is centred.
     */
    @Override
    public void scrollToPosition(final int position) {
        posicaoPedida = position;
        super.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state,
            final int position) {
        posicaoPedida = position;
        final LinearSmoothScroller rolagem = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(final int viewStart, final int viewEnd, final int boxStart,
                    final int boxEnd, final int snapPreference) {
                return centro() - (viewStart + viewEnd) / 2;
            }
        };
        rolagem.setTargetPosition(position);
        startSmoothScroll(rolagem);
    }

    /**
     * How far to scroll so the item now nearest the centre sits on it (0 when it does, or when
     * there is no item).
     */
    int distanciaAoCentro() {
        final View filho = filhoCentral();
        if (filho == null) {
            return 0;
        }
        final OrientationHelper ajudante = ajudante();
        return (ajudante.getDecoratedStart(filho) + ajudante.getDecoratedEnd(filho)) / 2 - centro();
    }

    private OrientationHelper ajudante() {
        return OrientationHelper.createOrientationHelper(this, getOrientation());
    }

    private int centro() {
        return (getOrientation() == HORIZONTAL ? getWidth() : getHeight()) / 2;
    }

    /**
     * Pads the RecyclerView by half its size less half an item on each side.
     */
    private void ajustarMargens(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        final int tamanho = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        if (recyclerView == null || tamanho == 0 || state.getItemCount() == 0) {
            return;
        }
        final int margem = Math.max(0, (tamanho - tamanhoDoItem(recycler)) / 2);
        if (getOrientation() == HORIZONTAL) {
            if (getPaddingLeft() != margem || getPaddingRight() != margem) {
                recyclerView.setPadding(margem, getPaddingTop(), margem, getPaddingBottom());
            }
        } else if (getPaddingTop() != margem || getPaddingBottom() != margem) {
            recyclerView.setPadding(getPaddingLeft(), margem, getPaddingRight(), margem);
        }
    }

    /**
     * The size of an item with its decorations and margins: a laid-out child's, or else the
     * first item's, measured and handed back to the recycler.
     */
    private int tamanhoDoItem(final RecyclerView.Recycler recycler) {
        final OrientationHelper ajudante = ajudante();
        if (getChildCount() > 0) {
            return ajudante.getDecoratedMeasurement(getChildAt(0));
        }
        final View amostra = recycler.getViewForPosition(0);
        measureChildWithMargins(amostra, 0, 0);
        final int tamanho = ajudante.getDecoratedMeasurement(amostra);
        recycler.recycleView(amostra);
        return tamanho;
    }

    private View filhoCentral() {
        final OrientationHelper ajudante = ajudante();
        final int centro = centro();
        View melhor = null;
        int menorDistancia = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            final View filho = getChildAt(i);
            final int posicao = getPosition(filho);
            if (posicao == RecyclerView.NO_POSITION) {
                continue;
            }
            final int distancia = Math.abs(
                    (ajudante.getDecoratedStart(filho) + ajudante.getDecoratedEnd(filho)) / 2 - centro);
            if (distancia < menorDistancia || (distancia == menorDistancia && posicao == posicaoPedida)) {
                melhor = filho;
                menorDistancia = distancia;
            }
        }
        return melhor;
    }

    /**
     * After a layout or a scroll: transforms the children and reports a new centred item.
     */
    private void aposMover() {
        if (postLayoutListener != null && getChildCount() > 0) {
            final OrientationHelper ajudante = ajudante();
            final int tamanhoItem = ajudante.getDecoratedMeasurement(getChildAt(0));
            for (int i = 0; i < getChildCount(); i++) {
                final View filho = getChildAt(i);
                final int distancia =
                        (ajudante.getDecoratedStart(filho) + ajudante.getDecoratedEnd(filho)) / 2 - centro();
                postLayoutListener.transformChild(filho,
                        tamanhoItem == 0 ? 0f : (float) distancia / tamanhoItem, getOrientation());
            }
        }

        final View filho = getItemCount() == 0 ? null : filhoCentral();
        final int novaPosicao = filho == null ? INVALID_POSITION : getPosition(filho);
        if (novaPosicao != centerItemPosition) {
            centerItemPosition = novaPosicao;
            for (final OnCenterItemSelectionListener listener : new ArrayList<>(onItemSelectionListeners)) {
                listener.onCenterItemChanged(novaPosicao);
            }
        }
    }
}
