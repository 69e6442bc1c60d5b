package ru.pelraro.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Reads the id the device is known by: the system's ANDROID_ID, or, where the system gives none,
 * a random id made once and kept in the app's preferences.
 */
public class DeviceIdReader {
    private static final String PREFS_NAME = "ru.pelraro.deviceinfo";
    private static final String KEY_DEVICE_ID = "device_id";

    public String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        synchronized (DeviceIdReader.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            id = prefs.getString(KEY_DEVICE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        }
    }
}
