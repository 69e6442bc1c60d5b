/*
 * Holds one resource id given at construction and returns it unchanged from getRes.
 */
package ru.pelraro.filemanager.cursor;

public class IconResource implements FileTypeDetector.IconProvider {
    private int mIcon;

    public IconResource(int resId) {
        mIcon = resId;
    }

    @Override
    public int getRes() {
        return mIcon;
    }
}
