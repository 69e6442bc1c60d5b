/*
 * Glide target that shows each loaded bitmap in its ImageView as a circle instead of as the plain
 * bitmap.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class CircularBitmapTarget extends BitmapImageViewTarget {
    private final Resources resources;

    public CircularBitmapTarget(Resources resources, ImageView imageView) {
        super(imageView);
        this.resources = resources;
    }

    @Override
    protected void setResource(Bitmap resource) {
        // Wraps the bitmap in a RoundedBitmapDrawable made circular, using the given resources for
        // density, and sets it directly on the view.
        RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(this.resources, resource);
        circularBitmapDrawable.setCircular(true);
        this.getView().setImageDrawable(circularBitmapDrawable);
    }
}
