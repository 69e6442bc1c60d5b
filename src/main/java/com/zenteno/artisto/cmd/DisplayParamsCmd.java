/*
 * Host provider that adds the device display's pixel width, pixel height and density dpi as the
 * query parameters w, h and dpi to each URL whose platform params it fills.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

public class DisplayParamsCmd extends PreferenceHostProvider {

    public DisplayParamsCmd(Context context, String prefFile, int fileMode, int defaultPort) {
        super(context, prefFile, fileMode, defaultPort);
    }

    @Override
    public void getPlatformSpecificParams(Uri.Builder builder) {
        // The base class's params go on first, so these three follow them in the query string.
        super.getPlatformSpecificParams(builder);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        builder
                .appendQueryParameter("w", String.valueOf(displayMetrics.widthPixels))
                .appendQueryParameter("h", String.valueOf(displayMetrics.heightPixels))
                .appendQueryParameter("dpi", String.valueOf(displayMetrics.densityDpi));
    }
}
