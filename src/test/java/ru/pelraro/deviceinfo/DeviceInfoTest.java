/*
 * Builds a request URI with DisplayParamsCmd, first its base URL and then its platform parameters,
 * and checks each query parameter. The expected values include the scheme and host, the OS name,
 * the package plus version, a device id equal to what DeviceIdReader gives, the locale and the
 * screen width. The build runs on a worker thread, and get() blocks until it finishes and rethrows
 * any failure.
 */
package ru.pelraro.deviceinfo;

import android.app.Application;
import android.net.Uri;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.DisplayParamsCmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric uses a bare Application here instead of the application class named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoTest {

    @Test
    public void deviceInfoFillsTheRequestParameters() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final DisplayParamsCmd provider = new DisplayParamsCmd(app, "key_pref_def_artisto_host",
                R.string.artisto_def_scheme, R.string.artisto_def_host);
        // The advertising id is asked for off the main thread, as commands do.
        Uri uri = Executors.newSingleThreadExecutor().submit(() -> {
            // The builder starts from the base URL; the next call appends the device parameters to
            // it.
            Uri.Builder builder = provider.getUrlBuilder();
            provider.getPlatformSpecificParams(builder);
            return builder.build();
        }).get();

        assertEquals("http://localhost:8080", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("Android", uri.getQueryParameter("os"));
        // The expected value is the package name directly followed by the version, with no
        // separator.
        assertEquals("com.smaper.artisto1.0", uri.getQueryParameter("ver"));
        assertFalse(uri.getQueryParameter("DeviceID").isEmpty());
        // The id in the URI must match a second, independent read.
        assertEquals(new DeviceIdReader().getDeviceId(app), uri.getQueryParameter("DeviceID"));
        // The language is a locale string such as en_US, so only the en_ prefix is checked.
        assertTrue(uri.getQueryParameter("language").startsWith("en_"));
        assertEquals(String.valueOf(app.getResources().getDisplayMetrics().widthPixels), uri.getQueryParameter("w"));
        assertNull("no Play services here", uri.getQueryParameter("idfa"));
    }
}
