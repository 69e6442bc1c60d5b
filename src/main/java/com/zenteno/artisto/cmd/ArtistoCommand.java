/*
 * Base class for commands that return a CommandStatus. It keeps the application context and closes
 * stream pairs, printing any close error. Its static instanceof checks let callers such as
 * ApplyFilterCmd branch on a finished command's status, and a preferences helper reads one boolean
 * flag.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenteno.artisto.cmd.status.ArtistoCommandStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Base class for app-specific commands; keeps the application context
 */
public abstract class ArtistoCommand<P> extends Command<P, CommandStatus<?>> {

    /**
     * Holds the application context rather than the one passed in, so a command never keeps an
     * activity or service alive.
     */
    private final Context mContext;

    public ArtistoCommand(Context context, P params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    /**
     * Each stream is closed in its own try, so a failure closing the output stream still lets the
     * input stream close. Null arguments are skipped.
     */
    protected void closeSafely(OutputStream os, InputStream is) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Context getContext() {
        return mContext;
    }


    /**
     * Each status check is a plain instanceof test, so a null status makes every one of them
     * return false.
     */
    public static boolean statusID_NOT_FOUND(Object status) {
        return status instanceof ArtistoCommandStatus.ID_NOT_FOUND;
    }

    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }

    public static boolean statusFAILED(Object status) {
        return status instanceof ArtistoCommandStatus.FAILED;
    }

    public static boolean statusALREARY_IN_PROGRESS(Object status) {
        return status instanceof ArtistoCommandStatus.ALREADY_INPROGRESS;
    }

    public static boolean statusERROR(Object status) {
        return status instanceof CommandStatus.ERROR;
    }

    public static boolean statusNOT_COMPLETED(Object status) {
        return status instanceof CommandStatus.NOT_COMPLETED;
    }

    /**
     * Reads "use_prisma_api" from the default shared preferences, and gives false when the key was
     * never written.
     */
    public static boolean isPrismaApi(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("use_prisma_api", false);
    }
}
