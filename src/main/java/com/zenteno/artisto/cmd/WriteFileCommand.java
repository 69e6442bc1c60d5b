/*
 * Writes a byte array to a file through CameraUtils. It returns the file in an OK status, or the
 * IOException in an ERROR status.
 */
package com.zenteno.artisto.cmd;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import com.zenteno.artisto.util.CameraUtils;

public class WriteFileCommand extends Command<WriteFileCommand.WriteFileParams, Object> {

    @Override
    protected Object onExecute() {
        return writeBytesToFile();
    }

    public WriteFileCommand(WriteFileParams params) {
        super(params);
    }

    protected CommandStatus<?> writeBytesToFile() {
        try {
            CameraUtils.writeBytesToFile(getParams().file, getParams().bytes);
        } catch (IOException e) {
            return new CommandStatus.ERROR<>(e);
        }
        return new CommandStatus.OK<>(getParams().file);
    }

    /**
     * Holds the target file and the bytes to write.
     */
    public static class WriteFileParams {
        private final File file;
        private final byte[] bytes;

        public WriteFileParams(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        /**
         * Equality and hashCode use only the file, so two params for the same file with different
         * bytes compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WriteFileParams)) return false;

            WriteFileParams that = (WriteFileParams) o;

            if (file != null ? !file.equals(that.file) : that.file != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return file != null ? file.hashCode() : 0;
        }
    }
}
