/*
 * Pairs a mask with a file in an immutable value whose equality and hash cover both parts and
 * tolerate nulls.
 */
package com.zenteno.artisto.content.entity;

import java.io.File;

public class MaskAndFile {

    private final MaskStream.Mask mMask;

    private final File mFile;

    public MaskAndFile(MaskStream.Mask mask, File file) {
        mMask = mask;
        mFile = file;
    }

    public MaskStream.Mask getMask() {
        return mMask;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MaskAndFile{");
        sb.append("mMask=").append(mMask);
        sb.append(", mFile=").append(mFile);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Masks compare by name only, so two pairs are equal when their masks share a name and their
     * files are equal, even if other mask fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MaskAndFile)) return false;

        MaskAndFile that = (MaskAndFile) o;

        if (mMask != null ? !mMask.equals(that.mMask) : that.mMask != null)
            return false;
        return mFile != null ? mFile.equals(that.mFile) : that.mFile == null;

    }

    @Override
    public int hashCode() {
        // Combines both hashes with the usual 31 multiplier and uses 0 for a null part, so equal
        // pairs always get equal hashes.
        int result = mMask != null ? mMask.hashCode() : 0;
        result = 31 * result + (mFile != null ? mFile.hashCode() : 0);
        return result;
    }
}
