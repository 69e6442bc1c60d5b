/*
 * A bitmap drawable that carries an integer orientation, fixed at construction and readable
 * through getOrientation.
 */
package ru.pelraro.filemanager.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;

import ru.pelraro.uikit.view.RecyclingBitmapDrawable;

public class OrientedBitmap extends RecyclingBitmapDrawable {

    final int orientation;


    public OrientedBitmap(Resources res, Bitmap bitmap, int orientation) {
        super(res, bitmap);
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
