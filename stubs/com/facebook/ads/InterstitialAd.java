/*
 * Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads), an ad service this
 * build can't reach: it never has an ad. Each load reports AdError.NO_FILL to the ad listener on
 * the main thread, so nothing is ever loaded or shown. Only the members the app uses are here.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void setImpressionListener(ImpressionListener impressionListener) {
        // No ad is ever shown, so there is no impression to report.
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Returns false: there is no loaded ad to show.
     */
    public boolean show() {
        return false;
    }

    /**
     * A destroyed ad reports nothing more.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
