/*
 * Immutable, serializable record of a selected media item's id and file path, built from a
 * Thumbnail. Equality and hashing use only the id, so two records with the same id and different
 * paths count as one selection.
 */
package ru.pelraro.filemanager;

import java.io.Serializable;

import ru.pelraro.filemanager.thumbsource.Thumbnail;

public class SelectedFileInfo implements Serializable {
    private static final long serialVersionUID = 2294934389550709265L;

    private final long mId;
    private final String mFilePath;

    SelectedFileInfo(long id, String filePath) {
        mId = id;
        mFilePath = filePath;
    }

    public static SelectedFileInfo fromThumbnail(Thumbnail thumbnail) {
        return new SelectedFileInfo(thumbnail.getId(), thumbnail.getSource().getPath());
    }

    public long getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectedFileInfo that = (SelectedFileInfo) o;

        if (mId != that.mId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, the same way Long.hashCode does. For example, an id of
        // 1 hashes to 1.
        return (int) (mId ^ (mId >>> 32));
    }
}
