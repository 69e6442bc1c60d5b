/*
 * Shows a preview of a captured image file through Fresco. The inherited progress view gives way
 * to the image once the final image arrives. If loading fails, it gives way to the retry button
 * and a toast instead. onCreateView lets the superclass inflate the layout, then finds the drawee
 * and starts the load from the file held in getFileAndUri. Load callbacks go through a static
 * listener that holds the fragment weakly, so a slow load does not keep a closed screen in memory.
 */
package com.zenteno.artisto.fragment;

import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.zenteno.artisto.cmd.MoveFileCommand;

import java.lang.ref.WeakReference;

public class ImagePreviewFragment extends MediaFileFragment {

    private SimpleDraweeView imageView;

    public ImagePreviewFragment() {
    }

    /**
     * Passes the file and a fresh instance to the two-argument newInstance.
     */
    public static ImagePreviewFragment newInstance(final MoveFileCommand.FileAndUri fileAndUri) {
        return newInstance(fileAndUri, new ImagePreviewFragment());
    }


    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        imageView = (SimpleDraweeView) rootView.findViewById(R.id.image);
        // The load must start after imageView is assigned, because loadImage sets the controller
        // on it. The file is turned into a file Uri first.
        loadImage(Uri.fromFile(getFileAndUri().getFile()));
        return rootView;

    }

    @Override
    protected int getLayoutId() {
        return com.smaper.artisto.R.layout.processing_media_fragment;
    }

    @Override
    protected int getTakeNewTextRes() {
        return com.smaper.artisto.R.string.take_another_photo;
    }

    @NonNull
    @Override
    public String getMediaType() {
        return "image/*";
    }

    protected void loadImage(final Uri uri) {
        final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setControllerListener(new ImageLoadListener(ImagePreviewFragment.this)).setUri(uri).build();
        // A focus point of 0.5, 0.5 (the centre of width and height) keeps the middle of the
        // picture visible when the drawee crops it.
        imageView.getHierarchy().setActualImageFocusPoint(new PointF(0.5f, 0.5f));
        imageView.setController(controller);
    }

    /**
     * Only the final-image and failure callbacks change the UI; the other callbacks do nothing.
     * Each active callback first resolves the weak reference and stops if the fragment has been
     * collected.
     */
    private static class ImageLoadListener implements ControllerListener {

        private final WeakReference<ImagePreviewFragment> fragmentRef;

        public ImageLoadListener(final ImagePreviewFragment fragment) {
            this.fragmentRef = new WeakReference<ImagePreviewFragment>(fragment);
        }

        @Override
        public void onSubmit(String id, Object callerContext) {

        }

        @Override
        public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
            // Fresco passes the image info as Object, so it is cast to ImageInfo before being
            // handed on.
            onImageReady(id, (ImageInfo) imageInfo, animatable);
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
            onIntermediateImageReady(id, (ImageInfo) imageInfo);
        }

        public void onImageReady(final String id, @Nullable final ImageInfo imageInfo, @Nullable final Animatable anim) {
            final ImagePreviewFragment fragment = fragmentRef.get();
            // progressView and imageView are reached directly on the fragment, so they are touched
            // only while the reference is still live.
            if (fragment != null) {
                fragment.progressView.setVisibility(View.GONE);
                fragment.imageView.setVisibility(View.VISIBLE);
            }
        }

        public void onIntermediateImageReady(final String id, @Nullable final ImageInfo imageInfo) {
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {

        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            // On failure a toast is shown and progress gives way to the retry button.
            final ImagePreviewFragment fragment = fragmentRef.get();
            // getContext is null once the fragment is detached, so this check also skips the UI
            // work then. The toast uses the application context so it does not depend on the
            // activity.
            if (fragment != null && fragment.getContext() != null) {
                fragment.progressView.setVisibility(View.GONE);
                fragment.retryButton.setVisibility(View.VISIBLE);
                Toast.makeText(fragment.getContext().getApplicationContext(),
                        com.smaper.artisto.R.string.error_image_loading_glide, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRelease(String id) {

        }
    }
}
