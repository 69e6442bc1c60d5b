package com.zenteno.artisto.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Crops a photo to a square: the bitmap is drawn through the crop matrix onto a size x size image,
 * which is written to a file (the work of BitmapResizeCommand). The result gives the file's path.
 */
public class CropPhotoCommand extends BitmapResizeCommand {

    public CropPhotoCommand(Context context, CropParams params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> resizeBitmap() {
        final CommandStatus<?> status = super.resizeBitmap();
        return BaseCmd.statusOK(status)
                ? new CommandStatus.OK<>(new CropResult(((ResizedImageResult) status.getData()).getPath()))
                : status;
    }

    public static class CropParams extends BitmapResizeParams {

        /**
         * The crop works on the decoded bitmap alone; the photo it came from (source) is not kept.
         */
        public CropParams(Bitmap bitmap, Matrix matrix, int size, Uri source) {
            super(bitmap, matrix, size);
        }
    }

    public static class CropResult extends ResizedImageResult {

        public CropResult(String path) {
            super(path);
        }
    }
}
