/*
 * Application-wide setup that runs once per process. It sizes the Glide and Fresco image caches,
 * creates the permission store and runs an upgrade step when the stored app version is below the
 * built-in one. It then builds the analytics hub of six trackers, starts loading the FFmpeg binary
 * and initializes the VK SDK. Activities reach the hub through getAnalyticsLogger, as the
 * LoggerProvider, and reach FFmpeg through getFfmpeg. The shared CacheStrategy lets cached data be
 * reused for under one day.
 */
package com.zenteno.artisto.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.smaper.artisto.R;
import com.vk.sdk.VKSdk;
import com.zenteno.artisto.analytics.AnalyticsHub;
import com.zenteno.artisto.analytics.CrashTracker;
import com.zenteno.artisto.analytics.EventTracker;
import com.zenteno.artisto.analytics.PurchaseTracker;
import com.zenteno.artisto.analytics.ScreenTracker;
import com.zenteno.artisto.analytics.SessionTracker;
import com.zenteno.artisto.analytics.UserTracker;
import com.zenteno.artisto.content.MemoryCacheParamsSupplier;
import com.zenteno.artisto.content.PermissionStore;

import java.util.concurrent.TimeUnit;

import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.LoggerProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ArtistoApplication")
public class ArtistoApplication extends Application implements LoggerProvider {
    private static final Log log = Log.getLog(ArtistoApplication.class);

    private PermissionStore permissions;
    private AnalyticsHub analytics;
    private FFmpeg ffmpeg;
    /**
     * One day is 86,400,000 ms; CacheStrategy.isCacheAllowed compares the data's age against it.
     */
    private final CacheStrategy fromCacheStrategy = new CacheStrategy(TimeUnit.DAYS.toMillis(1));

    @Override public void onCreate() {
        // getAnalyticsLogger() and getFfmpeg() return null until this method reaches their init
        // step. Activities call them from onStart or later, which runs after Application.onCreate.
        super.onCreate();

        Log.setFileLogLevel(100);
        initGlide();
        initFresco();
        permissions = new PermissionStore(this);
        checkAppVersion();
        initAnalytics();
        loadFfmpeg();
        VKSdk.initialize(this);
    }

    /**
     * Each tracker gets this Application as context. The hub is what getAnalyticsLogger() returns
     * to activities.
     */
    private void initAnalytics() {
        analytics = new AnalyticsHub();
        analytics.addTracker(new ScreenTracker(this));
        analytics.addTracker(new SessionTracker(this));
        analytics.addTracker(new EventTracker(this));
        analytics.addTracker(new CrashTracker(this));
        analytics.addTracker(new UserTracker(this));
        analytics.addTracker(new PurchaseTracker(this));
    }

    private void initGlide() {
        Glide glide = Glide.get(ArtistoApplication.this);
        glide.setMemoryCategory(MemoryCategory.LOW);
        // Glide runs in its LOW memory category, and its bitmap pool is scaled to 0.2 of the size
        // Glide computes.
        glide.getBitmapPool().setSizeMultiplier( 0.2f );
    }

    /**
     * Fresco loads the hot stream's images; its bitmap cache takes a part of the heap.
     */
    private void initFresco() {
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier(this))
                .build();
        Fresco.initialize(this, config);
    }

    /**
     * Returns the PermissionStore created in onCreate as a Permission.PermissionStore. It is null
     * before onCreate.
     */
    public Permission.PermissionStore getPermissions() {
        return permissions;
    }

    /**
     * Загружает библиотеку FFMPEG
     */
    private void loadFfmpeg() {
        // loadBinary reports through the handler. Success is only logged, and failure shows the
        // same short toast as both catch branches, so every failure path ends in that toast.
        // ffmpeg can stay non-null even when the binary did not load.
        try {
            // The instance is fetched only while the field is empty; a repeat call reuses it and
            // only loads the binary again.
            if (ffmpeg == null) {
                log.d("ffmpeg");
                ffmpeg = FFmpeg.getInstance(getApplicationContext());
            }
            //መጫን ffmpeg
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override public void onSuccess() {
                    log.d("ffmpeg : correct Loaded");
                }

                @Override public void onFailure() {
                    Toast.makeText(ArtistoApplication.this
                            .getApplicationContext(), R.string.unable_load_internal_libs, Toast.LENGTH_SHORT).show();

                }
            });
        } catch(FFmpegNotSupportedException ex) {
            Toast.makeText(ArtistoApplication.this
                    .getApplicationContext(),
                    R.string.unable_load_internal_libs, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            log.d("Exception  : " + e);
            Toast.makeText(ArtistoApplication.this
                    .getApplicationContext(), R.string.unable_load_internal_libs, Toast.LENGTH_SHORT).show();
        }
    }

    public FFmpeg getFfmpeg() {
        return ffmpeg;
    }

    private void checkAppVersion() {
        // Raising this constant makes the next start of an updated install run onAppUpgraded once.
        // Example: stored 28, current 29, so the upgrade runs and 29 is saved; on the next start
        // 29 < 29 is false, so it does not run again. A fresh install reads the default 0 and also
        // runs it.
        final long currentAppVersion = 29L;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this
                .getApplicationContext());
        long lastAppVersion = preferences.getLong("key_pref_app_version", 0);
        if (lastAppVersion == 0 || lastAppVersion < currentAppVersion) {
            onAppUpgraded();
            preferences.edit()
                    .putLong("key_pref_app_version", currentAppVersion)
                    .apply();
        }
    }

    private void onAppUpgraded() {
        Permission.onAppUpgraded(getApplicationContext());
    }

    @Override public EventLogger getAnalyticsLogger() {
        return analytics;
    }

    /**
     * Tells whether data cached at some time (the masks) may still be used instead of asking the
     * server again.
     */
    public CacheStrategy getFromCacheStrategy() {
        return fromCacheStrategy;
    }

    /**
     * Cached data may be used while it is younger than the maximum age.
     */
    public static class CacheStrategy {
        private final long maxAgeMs;

        CacheStrategy(long maxAgeMs) {
            this.maxAgeMs = maxAgeMs;
        }

        /**
         * Age is the current time minus lastModified, in ms. With the one-day limit, data written
         * 23 hours ago gives 82,800,000 < 86,400,000 and is allowed, while data 25 hours old is
         * refused. A lastModified in the future gives a negative age and is allowed.
         */
        public boolean isCacheAllowed(long lastModified) {
            return System.currentTimeMillis() - lastModified < maxAgeMs;
        }
    }
}
