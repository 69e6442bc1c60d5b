/*
 * Base activity that ties the screen lifecycle to app-wide services. Each resume requests all
 * permissions with request code 159 and registers crash reporting. Start and stop open and close
 * an analytics session. Helpers read the opening intent's extras, tint the system bars and return
 * the application's shared FFmpeg instance.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.zenteno.artisto.util.CameraUtils;

import net.hockeyapp.android.CrashManager;

import ru.pelraro.analytics.EventLoggers;

public class AbstractArtistoActivity extends AppCompatActivity {

    @Override protected void onResume() {
        super.onResume();
        Permission.requestAll(this, 159);
        initHockeyApp();
    }

    private void initHockeyApp() {
        CrashManager.register(this.getApplicationContext());
    }

    @Override protected void onStart() {
        super.onStart();
        EventLoggers.getEventLogger(this).startSession(this);
    }

    @Override protected void onStop() {
        super.onStop();
        EventLoggers.getEventLogger(this).endSession(this);
    }

    /**
     * Leaves this screen for the one that opened it.
     */
    protected void navigateBack() {
        finish();
    }

    /**
     * On API 21 and later, the status bar takes a darkened form of the primary_color extra (0 when
     * absent) and the navigation bar takes the color itself. The fullscreen and keep-screen-on
     * flags are added on every API level.
     */
    public void applyPrimaryColor() {
        if (Build.VERSION.SDK_INT >= 21) {
            int color = getIntent().getIntExtra("primary_color", 0);
            Window window = getWindow();
            window.setStatusBarColor(CameraUtils.darkenColor(color));
            window.setNavigationBarColor(color);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The media mode this screen was opened for (the "media_mode" extra).
     */
    public String getMediaMode() {
        return getIntent().getStringExtra("media_mode");
    }

    /**
     * A new intent that carries this screen's media type and extras on to the next screen.
     */
    public Intent createShareIntent() {
        return new Intent().setType(getIntent().getType()).putExtras(getIntent());
    }

    public FFmpeg getFfmpeg() {
        // Casts getApplication(), so the manifest's application class must be ArtistoApplication;
        // any other class throws ClassCastException here.
        return ((ArtistoApplication) getApplication()).getFfmpeg();
    }
}
