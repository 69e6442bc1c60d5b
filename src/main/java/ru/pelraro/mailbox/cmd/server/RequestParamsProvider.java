/*
 * Contract for building a request: base Uri builder, user agent, platform query parameters, and a
 * signature whose text comes from a nested SignatureCreator.
 */
package ru.pelraro.mailbox.cmd.server;

import android.net.Uri;

public interface RequestParamsProvider {

    Uri.Builder getUrlBuilder();

    String getUserAgent();

    void getPlatformSpecificParams(Uri.Builder builder);

    void sign(Uri.Builder builder, SignatureCreator signatureCreator);

    interface SignatureCreator {

        String create();
    }
}
