/*
 * Runs OkUploadChainCommand with a SaveParams bundle on the loader's background call and returns
 * its status. SaveParams holds the file to send, a name, and the sharing hash tag read from the
 * chosen filter at construction.
 */
package com.zenteno.artisto.content;

import android.content.Context;

import com.zenteno.artisto.cmd.OkUploadChainCommand;
import com.zenteno.artisto.content.entity.Filter;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SaveToOdnoclassnikiFileLoader")
public class SaveToOdnoklassnikiFileLoader extends CommandStatusLoader {

    private static final Log LOG = Log.getLog(SaveToOdnoklassnikiFileLoader.class);

    public SaveToOdnoklassnikiFileLoader(Context context, SaveParams saveParams) {
        super(context, saveParams);
    }

    @Override
    public CommandStatus<?> loadInBackground() {
        return executeSave();
    }

    public CommandStatus<?> executeSave() {
        return (CommandStatus<?>) new OkUploadChainCommand(getContext(), (SaveParams) getParams()).execute();
    }

    /**
     * Fields are final, and the hash tag is read from the Filter once, so later changes to that
     * filter do not reach a pending save.
     */
    public static class SaveParams {

        private final File file;
        private final String sharingHashTag;
        private final String name;

        public SaveParams(String name, File file, Filter filter) {
            this.name = name;
            this.file = file;
            // A null filter throws NullPointerException here, before any load starts.
            this.sharingHashTag = filter.getSharingHashTag();
        }

        public File getFile() {
            return file;
        }

        public String getSharingHashTag() {
            return sharingHashTag;
        }

    }

}
