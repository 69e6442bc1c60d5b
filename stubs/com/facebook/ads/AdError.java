/*
 * Stand-in for Facebook Audience Network's AdError (com.facebook.ads), an ad service this build
 * can't reach: the error that InterstitialAd reports. Only the members the app uses are here.
 */
package com.facebook.ads;

public class AdError {

    /**
     * No ad to show for the placement.
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
