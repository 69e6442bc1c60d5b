/*
 * Stand-in for Facebook Audience Network's InterstitialAdListener (com.facebook.ads), an ad
 * service this build can't reach. Only the members the app uses are here.
 */
package com.facebook.ads;

public interface InterstitialAdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
