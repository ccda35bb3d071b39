/*
 * Stand-in for the IndicatorSeekBar library (not served by any registry): its change listener.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /**
     * The bar moved.
     */
    void onSeeking(SeekParams seekParams);

    /**
     * A drag started.
     */
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    /**
     * A drag ended.
     */
    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
