package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import br.com.alritor.speedbooster.R;

/**
 * Stand-in for the DiscreteSeekBar library (not served here): a seek bar from min to max, min
 * possibly below zero, handing on to an android.widget.SeekBar that runs from 0 to (max - min).
 * The layout attributes dsb_min, dsb_max and dsb_value (res/values/attrs_discreteseekbar.xml)
 * give the range and the starting value (defaults 0, 100 and 0). The listener hears every
 * progress change, in the bar's range, and the start and stop of a drag.
 */
public class DiscreteSeekBar extends FrameLayout {

    /**
     * Told of progress changes (value in [min, max]; fromUser false when set by code) and of the
     * start and stop of a drag.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final SeekBar seekBar;
    private final int min;
    private OnProgressChangeListener onProgressChangeListener;

    public DiscreteSeekBar(final Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray atributos = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar,
                defStyleAttr, 0);
        final int minimo = atributos.getInteger(R.styleable.DiscreteSeekBar_dsb_min, 0);
        final int maximo = Math.max(minimo, atributos.getInteger(R.styleable.DiscreteSeekBar_dsb_max, 100));
        final int valor = atributos.getInteger(R.styleable.DiscreteSeekBar_dsb_value, minimo);
        atributos.recycle();

        min = minimo;
        seekBar = new SeekBar(context);
        seekBar.setMax(maximo - minimo);
        seekBar.setProgress(Math.max(minimo, Math.min(maximo, valor)) - minimo);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                if (onProgressChangeListener != null) {
                    onProgressChangeListener.onProgressChanged(DiscreteSeekBar.this, progress + min, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
                if (onProgressChangeListener != null) {
                    onProgressChangeListener.onStartTrackingTouch(DiscreteSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
                if (onProgressChangeListener != null) {
                    onProgressChangeListener.onStopTrackingTouch(DiscreteSeekBar.this);
                }
            }
        });
        addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        this.onProgressChangeListener = listener;
    }

    /**
     * Values outside [min, max] are taken as the nearest end.
     */
    public void setProgress(final int progress) {
        seekBar.setProgress(Math.max(min, Math.min(min + seekBar.getMax(), progress)) - min);
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }
}
