/*
 * Acts as a VKRequest listener that logs every callback at debug level under the tag set by
 * @LogConfig. Each override first runs the superclass behaviour and then logs the arguments, so
 * subclasses can extend it to react to results while keeping the trace.
 */
package com.zenteno.artisto.cmd.net;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKResponse;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "VkRequestListenerBase", logLevel = Level.D)
public class VkRequestListenerBase extends VKRequest.VKRequestListener {

    private static final Log LOG = Log.getLog(VkRequestListenerBase.class);

    @Override
    public void onComplete(VKResponse response) {
        // The superclass runs before logging in each callback, so its default handling is never
        // skipped.
        super.onComplete(response);
        LOG.d("onComplete : VKResponse : " + response);
        // Both the response object and its raw json are logged, and the two lines appear one after
        // the other.
        LOG.d("onComplete : VKResponse : " + response.json);
    }

    @Override
    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        super.attemptFailed(request, attemptNumber, totalAttempts);
        LOG.d("attemptFailed : attemptNumber : " + attemptNumber + " totalAttempts : " + totalAttempts);
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        LOG.d("onError : " + error);
    }

    @Override
    public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        super.onProgress(progressType, bytesLoaded, bytesTotal);
        // This logs each progress tick, so large transfers produce many debug lines.
        LOG.d("onProgress : VKProgressType : " + progressType + " bytesLoaded : " + bytesLoaded + " bytesTotal : " + bytesTotal);
    }
}
