/*
 * Draws the params' bitmap through its matrix onto a new square ARGB_8888 bitmap of side size.
 * ImageResizeUtils.compressBitmap then writes that bitmap out. The file path it returns goes back
 * in an OK status holding a ResizedImageResult, and an IOException goes back in an ERROR status.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zenteno.artisto.util.resize.ImageResizeUtils;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class BitmapResizeCommand extends Command {

    private Context context;

    @Override
    protected Object onExecute() {
        return resizeBitmap();
    }

    public BitmapResizeCommand(Context context, BitmapResizeParams params) {
        super(params);
        this.context = context;
    }

    protected CommandStatus<?> resizeBitmap() {
        // Both sides use size, so the output is always square. Pixels the matrix maps outside
        // 0..size are clipped, and any area the source does not cover stays transparent.
        Bitmap outputBitmap = Bitmap.createBitmap(((BitmapResizeParams) getParams()).size,
                ((BitmapResizeParams) getParams()).size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawBitmap(((BitmapResizeParams) getParams()).bitmap, ((BitmapResizeParams) getParams()).matrix, new Paint());

        CommandStatus<?> commandStatus;
        try {
            String filePath = ImageResizeUtils.compressBitmap(outputBitmap, context, ((BitmapResizeParams) getParams()).size, 0, 1);
            // The bitmap is recycled only after compressBitmap has returned, because it must read
            // the pixels first.
            outputBitmap.recycle();
            commandStatus = new CommandStatus.OK<BitmapResizeCommand.ResizedImageResult>(new ResizedImageResult(filePath));
        } catch (IOException e) {
            commandStatus = new CommandStatus.ERROR<Object>(e);
        }
        return commandStatus;
    }

    /**
     * size is the output side in pixels and must be positive for Bitmap.createBitmap; matrix maps
     * source pixels onto that square.
     */
    public static class BitmapResizeParams {

        private final Bitmap bitmap;
        private final Matrix matrix;
        private final int size;

        public BitmapResizeParams(Bitmap bitmap, Matrix matrix, int size) {
            this.bitmap = bitmap;
            this.matrix = matrix;
            this.size = size;
        }
    }

    public static class ResizedImageResult {

        private final String path;

        public ResizedImageResult(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

    }
}
