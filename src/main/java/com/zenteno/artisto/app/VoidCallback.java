package com.zenteno.artisto.app;

/**
 * Host of the editor's leave dialog: told when the user drops the media being edited.
 */
public interface VoidCallback {

    /**
     * Deletes the media that the editor was opened with.
     */
    void deleteInputFile();
}
