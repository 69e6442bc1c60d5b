/*
 * Shrinks images into JPEG files in the app cache and chooses a progress animation by estimated
 * memory use. compressRecursive decodes a source with options the caller supplies and reads the
 * source's EXIF orientation. It passes the bitmap to compressBitmap, which writes a quality-100
 * JPEG to a temp file and copies the orientation into it. If the file is over 3 MiB,
 * compressBitmap computes a power-of-two sample size for that file and calls compressRecursive
 * again one level deeper. Past the depth cap, the chain returns null instead of a path.
 */
package com.zenteno.artisto.util.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.support.annotation.DrawableRes;

import com.smaper.artisto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImageResizeUtils", logLevel = Level.D)
public class ImageResizeUtils {

	/**
	 * 3 MiB, or 3,145,728 bytes. It is both the byte size that each sampling step aims for and the
	 * largest output compressBitmap accepts without another pass.
	 */
	private static final long MIN_IMAGE_SIZE_WITH_LEGACY_CAMERA = 3 * 1024 * 1024;

	private static final Log LOG = Log.getLog(ImageResizeUtils.class);

	public enum Status {
		NO_NEED_COMPRESS, COMPRESSED, ERROR_IN_COMPRESS_PROCESS, IMAGE_SIZE_TOO_SMALL, CANT_OPEN_SOURCE_FILE
	}

	/**
	 * Returns 1 when size is at most requiredSize. Otherwise it adds one half to the ratio before
	 * rounding, so the result is at least 2: 7 MiB against 3 MiB gives 2.33 + 0.5 = 2.83, which
	 * rounds to 3.
	 */
	public static int calculateSampleRatio(long size, long requiredSize) {
		int result = 1;
		if (size > requiredSize) {
			result = (int) Math.round((float) size / (float) requiredSize + .5);
		}

		return result;
	}

	/**
	 * Calculates the sample size needed to fit the image bounds into the requested dimensions.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final float heightRatio = (float) height / (float) reqHeight;
			final float widthRatio = (float) width / (float) reqWidth;
			// Uses the larger ratio plus one half, rounded: a 3000x4000 image with 1024 requested
			// gives 3.91 + 0.5, so 4. A ratio of just 1.01 already becomes 2.
			inSampleSize = (int) Math.round((heightRatio > widthRatio ? heightRatio : widthRatio) + 0.5);
		}

		return inSampleSize;
	}

	/**
	 * Fills only outWidth and outHeight, without allocating pixels. The stream is opened here and
	 * closed in finally, even if decoding throws, and the returned options still have
	 * inJustDecodeBounds set.
	 */
	public static BitmapFactory.Options readImageBounds(InputStreamWrapper wrapper, Context context) throws IOException {
		InputStream inputStream = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = true;
			inputStream = wrapper.openInputStream(context);
			BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return options;
	}

	private static BitmapFactory.Options computeSampleSize(InputStreamWrapper wrapper, Context context, int requestedSize)
			throws IOException {

		BitmapFactory.Options options = readImageBounds(wrapper, context);

		final int width = options.outWidth;
		final int height = options.outHeight;
		options.inSampleSize = 1;

		// Both dimensions stay -1 when the decoder cannot read an image header.
		if (options.outWidth == -1 && options.outHeight == -1) {
			// bitmap is not block decodable
			throw new IOException("not image file");
		}

		// sanity check that the picture is at least 180 pixels on each side
		if (width < 180 || height < 180) {
			options.inSampleSize = -1;
		} else {
			int suppInSamleSize = calculateInSampleSize(options, requestedSize, requestedSize);
			// stage 2 to amount of real size of the image in bytes
			int inSimpleSizeLinear = calculateSampleRatio(wrapper.getSize(), MIN_IMAGE_SIZE_WITH_LEGACY_CAMERA);
			inSimpleSizeLinear = Math.max(inSimpleSizeLinear, suppInSamleSize);
			// Takes the larger of the dimension-based and byte-based ratios and rounds it up to a
			// power of two. For example, 4 and 3 give 4 because log2 is exactly 2, while 3 alone
			// gives log2 1.58 and so 2^2 = 4. A ratio of 1 stays 1.
			double log2 = log2(inSimpleSizeLinear);
			// stage 3. Get power of 2
			int inSimpleSize = (log2 % 1 > 0) ? (int) Math.pow(2, (int) log2 + 1) : inSimpleSizeLinear;
			options.inSampleSize = inSimpleSize;
		}
		return options;
	}

	private static double log2(int x) {
		return Math.log(x) / Math.log(2);
	}

	public static String compressBitmap(final Bitmap bitmap, Context context, int requestedSize, int recurseLevel,
			int sourceOrientation) throws IOException {
		FileOutputStream fos = null;
		String outFilePath = null;

		try {
			File scaledImageFile = createTempImageFile(context);
			outFilePath = scaledImageFile.getAbsolutePath();

			fos = new FileOutputStream(scaledImageFile);
			// Quality stays at 100 on every pass, so only the larger sample size makes later files
			// smaller.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				// Update the image with the proper exif orientation
				writeExifOrientation(outFilePath, sourceOrientation);
				// The bitmap is recycled before the size check, so the caller's bitmap is consumed
				// on both branches.
				bitmap.recycle();

				LOG.d("compressImage scaledImageFile.length()=" + scaledImageFile.length());
				if (scaledImageFile.length() <= MIN_IMAGE_SIZE_WITH_LEGACY_CAMERA) {
					return outFilePath;
				} else {
					// Closed before the same file is reopened for reading. The finally block
					// closing it again has no further effect.
					fos.close();

					InputStreamWrapper newWrapper = new FileInputStreamWrapper(outFilePath);
					BitmapFactory.Options options = computeSampleSize(newWrapper, context, requestedSize);
					// computeSampleSize returns options still in bounds-only mode, and without
					// this the next decode would give no bitmap.
					options.inJustDecodeBounds = false;
					outFilePath = compressRecursive(newWrapper, options, context, requestedSize, recurseLevel + 1);
					return outFilePath;
				}
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

		// Reached only when JPEG encoding reports failure.
		return null;
	}

	public static String compressRecursive(InputStreamWrapper wrapper, BitmapFactory.Options options, Context context,
			int requestedSize, int recurseLevel) throws IOException {

		LOG.d("compressImage recurseLevel=" + recurseLevel);

		String outFilePath = null;
		// Limit the recursion depth.
		if (recurseLevel > 2) {
			return outFilePath;
		}

		InputStream is = null;
		try {
			String filePath = wrapper.getFilePath();
			is = wrapper.openInputStream(context);

			// The options must have inJustDecodeBounds cleared. A null bitmap skips compression
			// and returns null.
			final Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			if (bitmap != null) {
				// If we can't read the input file orientation, just assume upright. (Not as intrusive as failing.)
				final int fileOrientation;
				// Sources without a path, such as UriInputStreamWrapper, are treated as upright.
				if (filePath == null) {
					fileOrientation = ExifInterface.ORIENTATION_NORMAL;
				} else {
					fileOrientation = readExifOrientation(filePath);
				}
				outFilePath = compressBitmap(bitmap, context, requestedSize, recurseLevel, fileOrientation);
			}
		} finally {
			if (is != null) {
				// This stream stays open until compressBitmap and any deeper passes have returned.
				is.close();
			}
		}

		return outFilePath;
	}

	public static File createTempImageFile(Context context) throws IOException {
		// Gets a unique name in the app's cache directory.
		return File.createTempFile("temp-avatar-", ".jpg", context.getCacheDir());
	}

	/**
	 * Reads exif orientation from the file.
	 *
	 * @param filePath
	 *            - path to file to read orientation
	 * @return - exif orientation
	 */
	public static int readExifOrientation(String filePath) {
		// If we can't read the input file orientation, just assume upright. (Not as intrusive as failing.)
		int result = ExifInterface.ORIENTATION_NORMAL;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			// A missing tag falls back to NORMAL, and a read failure is caught and leaves NORMAL
			// too.
			result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, result);
		} catch (IOException e) {
			// Do nothing
		}
		return result;
	}

	/**
	 * Degrees that turn an image with the given exif orientation upright: 90, 180, 270, else 0.
	 */
	public static int getRotationDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Write exif orientation to the file.
	 *
	 * @param filePath
	 *            - path to the file to write exif orientation
	 * @param orientation
	 *            - orientation to write
	 */
	public static void writeExifOrientation(String filePath, int orientation) throws IOException {
		ExifInterface exif = new ExifInterface(filePath);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		// Rewrites the file in place. An IOException propagates out through compressBitmap.
		exif.saveAttributes();
	}

	public static AnimationDrawable getProgressDrawable(Context context) {
		AnimationDrawable animationDrawable;
		if (canShowFullAnimation(context)) {
			animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.anim_progress_bg);
		} else {
			animationDrawable = (AnimationDrawable) context.getResources().getDrawable(
					R.drawable.anim_bg_progress_super_lite);
		}
		return animationDrawable;
	}

	/**
	 * Decodes only the resource's width and height, with no pixel memory allocated.
	 */
	static BitmapFactory.Options decodeResourceBounds(Context context, @DrawableRes int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opts);
		return opts;
	}

	private static boolean fitsInMemory(Context context, @DrawableRes int resId) {
		BitmapFactory.Options opts = decodeResourceBounds(context, resId);
		int imageResolution = opts.outWidth * opts.outHeight;
		// estimated memory of the whole animation
		long imageSize = (long) (imageResolution * 2) * 47;
		long heapSize = Runtime.getRuntime().maxMemory();
		// A 720x1280 resource gives 921,600 x 2 x 47 = 86,630,400 bytes. Against a 256 MiB heap
		// that is 32%, so it does not fit. The cast truncates, so 9.9% counts as 9 and passes.
		int percentage = (int) (imageSize * 100F / heapSize);
		LOG.d("heap size : " + heapSize / 1048576F + " MB");
		LOG.d("heap size : " + imageSize / 1048576F + " MB");
		return percentage < 10;
	}

	public static boolean canShowFullAnimation(Context context) {
		// The bounds of this single resource decide which animation getProgressDrawable loads.
		return fitsInMemory(context, R.drawable.forms28_00000);
	}
}
