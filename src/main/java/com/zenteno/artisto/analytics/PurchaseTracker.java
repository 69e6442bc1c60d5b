package com.zenteno.artisto.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Purchases: the events named "Purchase...". The app sells nothing, so it records none today.
 */
public class PurchaseTracker extends Tracker {

    public PurchaseTracker(Context context) {
        super(context);
    }

    @Override public void logEvent(String eventName, Map<String, String> params) {
        if (eventName.startsWith("Purchase")) {
            record("purchase", eventName, params);
        }
    }
}
