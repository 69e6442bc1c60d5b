/*
 * Stand-in for the Odnoklassniki Android SDK's sign-in screen (ru.ok.android.sdk.OkAuthActivity):
 * nobody can sign in here, so it declines at once with RESULT_CANCELED and an "error" extra.
 */
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OkAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("error", "sign-in is not available"));
        finish();
    }
}
