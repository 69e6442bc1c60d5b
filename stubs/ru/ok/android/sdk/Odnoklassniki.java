/*
 * Stand-in for the Odnoklassniki Android SDK's Odnoklassniki (ru.ok.android.sdk), a sign-in service
 * this build can't reach: nobody is ever signed in here. requestAuthorization opens OkAuthActivity,
 * which declines at once, and request(...) fails with an IOException as a call without a session
 * does. Only the members the app uses are here.
 */
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {

    private static Odnoklassniki sInstance;

    private final String mAppId;
    private final String mAppKey;

    private Odnoklassniki(String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appKey) {
        sInstance = new Odnoklassniki(appId, appKey);
        return sInstance;
    }

    public static Odnoklassniki getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Odnoklassniki instance not created, call createInstance first");
        }
        return sInstance;
    }

    /**
     * Opens the sign-in screen; its result comes back to the activity with
     * Shared.OK_AUTH_REQUEST_CODE.
     */
    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        activity.startActivityForResult(new Intent(activity, OkAuthActivity.class)
                .putExtra("client_id", mAppId)
                .putExtra("application_key", mAppKey)
                .putExtra("redirect_uri", redirectUri)
                .putExtra("auth_type", authType.name())
                .putExtra("scopes", scopes), Shared.OK_AUTH_REQUEST_CODE);
    }

    /**
     * Calls an API method. Without a session every call fails.
     */
    public String request(String method, Map<String, String> params, EnumSet<OkRequestMode> mode) throws IOException {
        throw new IOException("not signed in: " + method);
    }
}
