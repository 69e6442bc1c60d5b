/*
 * Base for the app's commands whose result is a CommandStatus: it keeps the application context
 * and offers static predicates that classify a status object by its class, plus a helper for
 * closing streams.
 */
package com.zenteno.artisto.cmd;

import android.content.Context;

import com.zenteno.artisto.cmd.net.ArtistoCmdStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public abstract class BaseCmd<P> extends Command<P, CommandStatus<?>> {
    private final Context mContext;

    public BaseCmd(Context context, P params) {
        super(params);
        // Keeping the application context means a command never holds a shorter-lived context such
        // as an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Each non-null stream is closed on its own, so a failure closing the output still lets the
     * input be closed; close errors are printed, not thrown.
     */
    protected void closeSafely(OutputStream stream, InputStream in) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The predicates accept any Object and test only its class, so null or a non-status result
     * gives false.
     */
    public static boolean statusID_NOT_FOUND(Object status) {
        return status instanceof ArtistoCmdStatus.ID_NOT_FOUND;
    }

    public static boolean statusOK(Object status) {
        return status instanceof CommandStatus.OK;
    }

    public static boolean statusFAILED(Object status) {
        return status instanceof ArtistoCmdStatus.FAILED;
    }

    public static boolean statusALREARY_IN_PROGRESS(Object status) {
        return status instanceof ArtistoCmdStatus.ALREADY_INPROGRESS;
    }

    public static boolean statusERROR(Object status) {
        // True for anything that is not OK, including null and NOT_COMPLETED, so it is broader
        // than a check for the ERROR class.
        return !statusOK(status);
    }

    public static boolean statusNOT_COMPLETED(Object status) {
        return status instanceof CommandStatus.NOT_COMPLETED;
    }
}
