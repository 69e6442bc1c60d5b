/*
 * Image source addressed by a content URI string. Each openInputStream call parses the string and
 * opens it through the Context's ContentResolver. The size is whatever the constructor was given
 * and is never measured. getFilePath returns null, so compressRecursive assumes upright
 * orientation instead of reading EXIF. Equality and hashCode combine size and URI, so the same URI
 * with a different size is a different key.
 */
package com.zenteno.artisto.util.resize;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriInputStreamWrapper implements InputStreamWrapper {

    private static final long serialVersionUID = 9064441861365064837L;
    private final long mSize;
    private final String mUri;

    public UriInputStreamWrapper(String uri, long size) {
        mSize = size;
        mUri = uri;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.openInputStream(Uri.parse(mUri));
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UriInputStreamWrapper that = (UriInputStreamWrapper) o;

        if (mSize != that.mSize) return false;
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (mSize ^ (mSize >>> 32));
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        return result;
    }
}
