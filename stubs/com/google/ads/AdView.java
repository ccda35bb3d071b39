/*
 * Stand-in for the old AdMob SDK (com.google.ads, no longer served): an empty view that shows no
 * ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing: no ad is shown.
     */
    public void loadAd(AdRequest request) {
    }
}
