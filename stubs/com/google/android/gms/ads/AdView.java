// Stand-in for Google Mobile Ads: a banner view that stays empty, since no ad server stands
// behind it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Makes a banner load, as a served ad would; only tests call it. */
    public void deliverAdForTests() {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
