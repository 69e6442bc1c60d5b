/*
 * Stand-in for the Odnoklassniki Android SDK's sign-in types (ru.ok.android.sdk.util.OkAuthType):
 * the one the app asks for.
 */
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
