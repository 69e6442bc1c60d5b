/*
 * Binds the preview render thread to RenderListener callbacks; the constructor takes mode before
 * the time limit and reorders them for the superclass constructor.
 */
package com.zenteno.artisto.app;

import android.net.Uri;

public class VideoRenderThread extends PreviewRenderThread<RenderListener> {

    public VideoRenderThread(ThreadExecutor<RenderListener> callback, Uri outputUri,
                             int displayOrientation, boolean canUseAudio, boolean isFrontCamera, Mode mode, long
                                     boomerangVideoLimitInMillis) {
        super(callback, outputUri, displayOrientation, canUseAudio, isFrontCamera, boomerangVideoLimitInMillis, mode);
    }
}
