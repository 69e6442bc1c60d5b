/*
 * Fetches a MaskStream through RbNetworkCommand, which does the parsing; the override returns the
 * parsed object unchanged.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenteno.artisto.content.entity.MaskStream;

public class MasksStatusCommand extends RbNetworkCommand<MaskStream> {

    public MasksStatusCommand(Context context) {
        super(context, new Params<>("62662", MaskStream.class));
    }

    @NonNull
    @Override
    protected MaskStream onPostExecuteRequest(Response response) throws PostExecuteException {
        MaskStream maskStream = super.onPostExecuteRequest(response);
        return maskStream;
    }
}
