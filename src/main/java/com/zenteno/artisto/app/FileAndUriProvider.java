/*
 * Supplies the processed file with its Uri and the filter title, either possibly null, plus
 * callbacks for sharing and completion.
 */
package com.zenteno.artisto.app;

import android.support.annotation.Nullable;

import com.zenteno.artisto.cmd.MoveFileCommand;

public interface FileAndUriProvider {

    @Nullable
    MoveFileCommand.FileAndUri getFileAndUri();

    void hideSharingContainer();

    @Nullable
    String getFilterTitle();

    void onProcessingDone();
}
