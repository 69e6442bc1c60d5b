/*
 * Returns a cursor for a media item looked up by its numeric id.
 */
package ru.pelraro.filemanager.thumbsource;

import android.database.Cursor;

public interface PathQuery {

    public Cursor query(long id);
}
