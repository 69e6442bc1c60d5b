/*
 * Stand-in for the Odnoklassniki Android SDK's OKRestHelper (ru.ok.android.sdk): sdkInit runs the
 * "sdk.init" call through Odnoklassniki.request, which fails here without a session.
 */
package ru.ok.android.sdk;

import android.content.Context;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;

public class OKRestHelper {

    private final Odnoklassniki mOdnoklassniki;

    public OKRestHelper(Odnoklassniki odnoklassniki) {
        mOdnoklassniki = odnoklassniki;
    }

    /**
     * Starts the SDK session; true when the server answered.
     */
    public boolean sdkInit(Context context) throws IOException {
        return mOdnoklassniki.request("sdk.init", new HashMap<String, String>(),
                EnumSet.of(OkRequestMode.SIGNED)) != null;
    }
}
