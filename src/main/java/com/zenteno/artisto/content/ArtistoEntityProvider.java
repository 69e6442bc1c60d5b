/*
 * ORMLite-backed content provider for the com.smaper.artisto.content authority. The static getDao
 * finds this provider's open helper through OrmContentProvider.getOpenHelper and asks it for a Dao
 * for the given entity class. getType reports a MIME type for the one URI pattern registered with
 * the matcher.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "ArtistoEntityProvider")
public class ArtistoEntityProvider extends OrmContentProvider {

    private static final Log log = Log.getLog(ArtistoEntityProvider.class);
    private static final int MASKS_TABLE = 1;

    public static <T, ID> Dao<T, ID> getDao(Context context, Class<T> entityClass) {
        // Returns null when ORMLite throws SQLException, after printing the stack trace, so
        // callers need a null check. A provider that cannot be reached still surfaces as the
        // RuntimeException from getOpenHelper.
        Dao<T, ID> dao = null;
        try {
            dao = getOpenHelper(context, "com.smaper.artisto.content").getDao(entityClass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dao;
    }

    private static UriMatcher uriMatcher = new UriMatcher(0);

    static {
        // The * wildcard matches a single path segment, so any first segment followed by
        // masks_table resolves to MASKS_TABLE.
        uriMatcher.addURI("com.smaper.artisto.content", "/*/masks_table", MASKS_TABLE);
    }

    @Override
    public boolean onCreate() {
        log.d("onCreate()");
        return super.onCreate();
    }

    @Override
    public OrmLiteSqliteOpenHelper createOpenHelper() {
        return new DatabaseHelper(getContext());
    }

    @Override
    @Nullable
    public String getType(Uri uri) {
        log.d("getType()" + uri);
        switch (uriMatcher.match(uri)) {
            case MASKS_TABLE:
                return "vnd.android.cursor.item/vnd.com.smaper.artisto.content.masks_table";
            default:
                log.d("getType() fail");
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }
}
