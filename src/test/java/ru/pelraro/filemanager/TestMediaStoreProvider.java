/*
 * Stands in for MediaStore by keeping images and video rows in an in-memory SQLite database
 * created in onCreate. Queries and inserts pick their table from the URI path. Thumbnail URIs map
 * to no table, so their queries return a null cursor. Delete and update change nothing and report
 * zero rows.
 */
package ru.pelraro.filemanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * MediaStore for tests: its images and video tables in an in-memory database. Thumbnail tables are
 * not kept, so their queries find nothing.
 */
public class TestMediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        // With a null path SQLite opens an in-memory database, which lasts only as long as this
        // provider.
        mDatabase = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            // Both tables share one column set; _id INTEGER PRIMARY KEY makes SQLite assign the
            // row ids.
            mDatabase.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, _data TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " orientation INTEGER, duration INTEGER, width INTEGER, height INTEGER)");
        }
        return true;
    }

    /** content://media/external/images/media names the images table; thumbnails name none. */
    private static String table(Uri uri) {
        return "media".equals(uri.getPathSegments().get(2)) ? uri.getPathSegments().get(1) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Thumbnail URIs get a null cursor instead of a query.
        return table == null ? null : mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI; if SQLite fails, insert returns -1 and that value
        // is appended.
        return ContentUris.withAppendedId(uri, mDatabase.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
