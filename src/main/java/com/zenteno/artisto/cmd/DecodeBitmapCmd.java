/*
 * Decodes an image file into a Drawable scaled for a target size and pairs it with rotation
 * degrees read from the file's EXIF orientation. It reads only the bounds first, takes a sample
 * size from the target size, doubles it until the estimated bitmap fits a share of the heap, and
 * then decodes. The outcome is OK with the drawable and degrees, ERROR on an I/O failure, or
 * BITMAP_DECODE_ERROR with rotation 0 when decoding gives no bitmap or a zero-size drawable.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.zenteno.artisto.cmd.net.ArtistoCmdStatus;
import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class DecodeBitmapCmd extends Command {
    private final Context context;

    @Override
    protected Object onExecute() {
        return decode();
    }

    public DecodeBitmapCmd(Context context, DecodeParams params) {
        super(params);

        this.context = context;
    }

    protected CommandStatus<?> decode() {
        FileInputStream inputStream = null;
        try {
            // getParams must be a DecodeParams, or this cast throws ClassCastException.
            File image = ((DecodeParams) getParams()).file;
            final BitmapFactory.Options options = decodeBounds(image);

            // The bounds pass left inJustDecodeBounds set; without clearing it the second decode
            // would again return only dimensions and no bitmap.
            options.inJustDecodeBounds = false;

            applySampleSize(options);
            // The target-size sample comes first; reduceSampleSize only raises it further when
            // memory demands.
            reduceSampleSize(options);

            Bitmap bitmap;

            try {
                inputStream = new FileInputStream(image);

                bitmap = BitmapFactory.decodeStream(inputStream, new Rect(), options);
            } catch (OutOfMemoryError oom) {
                // Out-of-memory is not turned into a status; it propagates to the caller.
                throw new OutOfMemoryError(oom.getMessage());
            } catch (IOException e) {
                // A file that cannot be opened gives ERROR with an empty drawable and rotation 0.
                return new CommandStatus.ERROR<>(
                        new Pair<Drawable, Integer>(
                                new BitmapDrawable(context.getResources(), (Bitmap) null), 0
                        )
                );
            }finally{
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (bitmap == null) {
                return new ArtistoCmdStatus.BITMAP_DECODE_ERROR<>(new Pair<Drawable, Integer>(new BitmapDrawable(context.getResources(), bitmap), 0));
            } else {
                // The value stored here is derived from the file's EXIF orientation.
                int correctedSampleSize = ImageResizeUtils.getRotationDegrees(ImageResizeUtils.readExifOrientation(image.getAbsolutePath()));

                DecodedBitmap decodedBitmap = new DecodedBitmap(
                        bitmap,
                        correctedSampleSize
                );

                Drawable drawable = new BitmapDrawable(context.getResources(), decodedBitmap.bitmap);

                // A drawable with zero width or height is treated as a decode failure.
                if (drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0) {
                    return new CommandStatus.OK<>(
                            new Pair<>(
                                    drawable,
                                    ImageResizeUtils.getRotationDegrees(ImageResizeUtils.readExifOrientation(image.getAbsolutePath())
                                    )
                            )
                    );
                } else {
                    return new ArtistoCmdStatus.BITMAP_DECODE_ERROR<>(
                            new Pair<>(
                                    drawable,
                                    0
                            )
                    );
                }
            }
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static long getMaxHeapSize() {
        return Runtime.getRuntime().
                maxMemory();
    }


    private void applySampleSize(BitmapFactory.Options options) {
        options.inSampleSize = ImageResizeUtils.calculateInSampleSize(options,
                getImageSize().mWidth, getImageSize().mHeight);
    }


    private ImageSize getImageSize() {
        return ((DecodeParams) getParams()).size;
    }


    // Doubles the sample size until the decoded bitmap takes at most 4% of the max heap.
    private void reduceSampleSize(BitmapFactory.Options options) {
        long maxHeapSize = getMaxHeapSize();

        // Example: a 4000x3000 image at sample 1 needs 48,000,000 bytes; with a 256 MiB heap the
        // ratio is about 0.18, at 2 it is about 0.045, and at 4 it is about 0.011, so the loop
        // stops at 4.
        while (getMemoryRatio(options, maxHeapSize) > 0.04f) {
            options.inSampleSize *= 2;
        }
    }


    // Four bytes per pixel.
    private float getMemoryRatio(BitmapFactory.Options options, long maxHeapSize) {
        long memoryToOccupy = getPixelCount(options) * 4;

        // Float division keeps the ratio fractional; integer division would give 0 for any bitmap
        // smaller than the heap.
        return memoryToOccupy / (float) maxHeapSize;
    }


    private long getPixelCount(BitmapFactory.Options options) {
        // Each dimension shrinks by the sample factor, so the pixel count falls by its square:
        // 4000x3000 at sample 4 gives 750,000 pixels.
        return options.outHeight * options.outWidth / (options.inSampleSize * options.inSampleSize);
    }


    private BitmapFactory.Options decodeBounds(File image) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Only outWidth and outHeight are filled; no pixel memory is allocated in this pass.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        return options;

    }

    /**
     * Pairs a decoded bitmap with the int value computed alongside it in decode.
     */
    public static class DecodedBitmap {
        final Bitmap bitmap;
        final int sampleSize;

        private DecodedBitmap(Bitmap bitmap, int sampleSize) {
            this.bitmap = bitmap;
            this.sampleSize = sampleSize;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Input for the command: the target size for sampling and the image file, read directly by the
     * outer class.
     */
    public static final class DecodeParams {
        private final ImageSize size;
        private final File file;

        public DecodeParams(ImageSize imageSize, File file) {
            this.size = imageSize;
            this.file = file;
        }
    }

    /**
     * Target width and height passed to ImageResizeUtils.calculateInSampleSize.
     */
    public static class ImageSize implements Serializable {


        private int mWidth;
        private int mHeight;

        public ImageSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

    }
}
