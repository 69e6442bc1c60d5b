/*
 * Stand-in for the Odnoklassniki Android SDK's shared constants (ru.ok.android.sdk.Shared): the
 * request code of the sign-in screen's result.
 */
package ru.ok.android.sdk;

public class Shared {

    public static final int OK_AUTH_REQUEST_CODE = 22890;
}
