/*
 * Stand-in for the Odnoklassniki Android SDK's request modes (ru.ok.android.sdk.OkRequestMode):
 * the ones the app passes to Odnoklassniki.request.
 */
package ru.ok.android.sdk;

public enum OkRequestMode {
    GET,
    POST,
    SIGNED,
    SDK_SESSION
}
