/*
 * Stand-in for Facebook Audience Network's Ad (com.facebook.ads), an ad service this build can't
 * reach. Only the members the app uses are here.
 */
package com.facebook.ads;

public interface Ad {

    String getPlacementId();
}
