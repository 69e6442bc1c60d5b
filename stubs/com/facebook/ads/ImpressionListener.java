/*
 * Stand-in for Facebook Audience Network's ImpressionListener (com.facebook.ads), an ad service
 * this build can't reach. Only the members the app uses are here.
 */
package com.facebook.ads;

public interface ImpressionListener {

    void onLoggingImpression(Ad ad);
}
