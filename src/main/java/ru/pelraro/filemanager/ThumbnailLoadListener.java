/*
 * Shows the outcome of an AsyncThumbnailLoader request in a CropCenterAndRotateImageView. A
 * drawable holding a bitmap is shown with matrix scaling and the thumbnail's orientation. A
 * drawable without one is replaced by broken-file artwork from the BrokenResourceProvider,
 * centered, choosing the video or image variant by whether the thumbnail has playback data.
 */
package ru.pelraro.filemanager;

import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import ru.pelraro.filemanager.loaders.AsyncThumbnailLoader;
import ru.pelraro.filemanager.thumbsource.Thumbnail;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;

public class ThumbnailLoadListener implements AsyncThumbnailLoader.ThumbnailCallback<CropCenterAndRotateImageView> {
	private BrokenResourceProvider mBrokenResourceProvider;

	public ThumbnailLoadListener(BrokenResourceProvider brokenResourceProvider) {
		mBrokenResourceProvider = brokenResourceProvider;
	}

	@Override
	public void onThumbnailLoadFinish(@NonNull BitmapDrawable drawable, Thumbnail thumbnail, CropCenterAndRotateImageView imageView) {
		if (drawable.getBitmap() != null) {
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setRotate(thumbnail.getOrientation());
			imageView.setImageDrawable(drawable);
		} else {
			setBrokenImageResult(imageView, thumbnail);
		}
	}

	private void setBrokenImageResult(CropCenterAndRotateImageView imageView, Thumbnail thumb) {
		// CENTER shows the placeholder at its own size and also undoes any MATRIX mode an earlier
		// success left on a reused view.
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		if (thumb.getPlaybackData() != null) {
			imageView.setBackgroundDrawable(mBrokenResourceProvider.getBrokenVideoBackground());
			imageView.setImageDrawable(mBrokenResourceProvider.getBrokenVideo());
		} else {
			imageView.setBackgroundDrawable(mBrokenResourceProvider.getBrokenImageBackground());
			imageView.setImageDrawable(mBrokenResourceProvider.getBrokenImage());
		}
	}
}
