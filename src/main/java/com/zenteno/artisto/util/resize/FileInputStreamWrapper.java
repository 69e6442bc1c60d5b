/*
 * Reads an image from a path on disk. Each openInputStream call opens a new FileInputStream, and
 * getSize reads the file's current length instead of a stored value. Equality and hashing depend
 * only on the path. ImageResizeUtils wraps its own temporary JPEG output in this type so that a
 * result that is too large can be decoded again, with the path also used to read EXIF orientation.
 */
package com.zenteno.artisto.util.resize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInputStreamWrapper implements InputStreamWrapper {

    private final String mFilePath;
    private static final long serialVersionUID = 563241597579946240L;

    public FileInputStreamWrapper(String filePath) {
        mFilePath = filePath;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        return new FileInputStream(mFilePath);
    }

    @Override
    public long getSize() {
        // A missing file reports 0, which calculateSampleRatio treats as needing no reduction.
        return new File(mFilePath).length();
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileInputStreamWrapper that = (FileInputStreamWrapper) o;

        if (mFilePath != null ? !mFilePath.equals(that.mFilePath) : that.mFilePath != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mFilePath != null ? mFilePath.hashCode() : 0;
    }
}
