/*
 * Content provider base that exists to own an OrmLiteSqliteOpenHelper rather than to serve data
 * through URIs. onCreate asks the subclass for the helper. The static getProvider and
 * getOpenHelper let code in the same process reach that helper by authority. All four CRUD
 * operations throw UnsupportedOperationException, so data access goes through ORMLite Dao objects
 * built from the helper.
 */
package com.zenteno.artisto.content;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Base content provider class which not uses sqlite operations.
 */
@LogConfig(logLevel = Level.I, logTag = "OrmContentProvider")
public abstract class OrmContentProvider extends ContentProvider {

    private OrmLiteSqliteOpenHelper openHelper;
    private static final Log log = Log.getLog(OrmContentProvider.class);

    public static OrmContentProvider getProvider(Context context, String authority) {
        try {
            // getLocalContentProvider hands back the provider object itself only when it runs in
            // this process. The client is released in finally, even when the cast fails.
            ContentProviderClient resolver = context.getContentResolver().acquireContentProviderClient(authority);
            try {
                return (OrmContentProvider) resolver.getLocalContentProvider();
            } finally {
                resolver.release();
            }
        } catch (ClassCastException e) {
            String message = String.format(
                    "Content provider '%s' is not OrmContentProvider implementation", authority);
            log.e(message, e);
            throw new RuntimeException(message, e);
        } catch (Exception e) {
            log.e("", e);
            throw new RuntimeException(String.format("Cannot return provider for %s", authority), e);
        }
    }

    public static OrmLiteSqliteOpenHelper getOpenHelper(Context context, String authority) {
        OrmLiteSqliteOpenHelper openHelper = getProvider(context, authority).getOpenHelper();
        // createOpenHelper may return null. In that case the missing helper is reported with the
        // authority and package name instead of failing later at first use.
        if (openHelper == null) {
            throw new NullPointerException(String.format(
                    "OpenHelper for content provider '%s' on package %s is null",
                    authority, context.getPackageName()));
        }
        return openHelper;
    }

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper();
        return true;
    }

    public OrmLiteSqliteOpenHelper getOpenHelper() {
        return this.openHelper;
    }

    abstract public OrmLiteSqliteOpenHelper createOpenHelper();

    @Override
    @Deprecated
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("use Dao class instead");
    }

    @Override
    @Deprecated
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("use Dao class instead");
    }
}
