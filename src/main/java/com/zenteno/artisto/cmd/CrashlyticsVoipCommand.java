package com.zenteno.artisto.cmd;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.voip2.Voip2;
import ru.pelraro.voip2.VoipBuilder2;

/**
 * Looks for the crash dumps that the VoIP engine wrote when it crashed. The dumps found are
 * deleted, so each crash is reported once, and the result is OK with a VoipException naming them,
 * for the crash reporter. With no dump the result is ERROR.
 */
public class CrashlyticsVoipCommand extends BaseCmd<Void> {

    public CrashlyticsVoipCommand(Context context) {
        super(context, null);
    }

    @Override
    protected CommandStatus<?> onExecute() {
        String[] dumps = VoipBuilder2.GetCrashDumpFiles(getContext());
        if (dumps.length == 0) {
            return new CommandStatus.ERROR<>();
        }
        for (String dump : dumps) {
            new File(dump).delete();
        }
        return new CommandStatus.OK<Throwable>(new Voip2.VoipException("VoIP engine crashed: " + Arrays.toString(dumps)));
    }
}
