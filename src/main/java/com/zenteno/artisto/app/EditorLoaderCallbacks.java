package com.zenteno.artisto.app;

import android.content.Intent;
import android.support.v4.app.LoaderManager;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Host of the editor's leave dialog: the callbacks of the loader that saves the original media,
 * and the way on to the edited media.
 */
public interface EditorLoaderCallbacks extends LoaderManager.LoaderCallbacks<CommandStatus<?>> {

    /**
     * Opens the edited media on the next screen and returns the intent that did it.
     */
    Intent openEditedMedia();
}
