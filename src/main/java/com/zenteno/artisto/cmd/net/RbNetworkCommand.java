/*
 * Defines commands for the "RB" server API whose URL path is "mobile" followed by the slot from
 * their params, and which parse a successful reply body with Gson into an object of the entity
 * class the params carry. The params add that class to the slot of RbParams, so two params are
 * equal only when both match. The inner delegate wraps the parsed object in an OK status, or in a
 * GSON_SYNTAX_EXCEPTION status when parsing fails; RbResponseProcessor calls its onResponseOk for
 * HTTP 200 replies.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerApi;

@ServerApi(api = "RB",
        factory = GenericApiFactory.class)
@ApiPath(pathSegments = {"mobile", "{" + RbParams.SLOT + "}"})
public abstract class RbNetworkCommand<P> extends NetworkCommand<RbNetworkCommand.Params<P>, P> {

    public RbNetworkCommand(Context context, Params<P> params) {
        super(context, params);
    }

    @NonNull
    @Override
    protected P onPostExecuteRequest(Response response) throws PostExecuteException {
        // A plain Gson is built on each call, and any runtime failure while reading or parsing the
        // body, including Gson's JsonSyntaxException, is wrapped in PostExecuteException.
        Gson gson = new GsonBuilder()
                .create();
        try {
            String content = response.getRespString();
            P entity = gson.fromJson(content, getParams().getEntityClass());
            return entity;
        } catch (RuntimeException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params<P> extends RbParams {

        private final Class<P> mEntityClass;

        public Params(String slot, Class<P> entityClass) {
            super(slot);
            mEntityClass = entityClass;
        }

        public Class<P> getEntityClass() {
            return mEntityClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // super.equals compares only the slot; this override first requires exactly the same
            // class, then equal entity classes.
            if (!super.equals(o)) return false;

            Params<?> params = (Params<?>) o;

            return mEntityClass != null ? mEntityClass.equals(params.mEntityClass) : params.mEntityClass == null;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mEntityClass != null ? mEntityClass.hashCode() : 0);
            return result;
        }
    }

    // Not static, so each delegate belongs to one command instance and parses with that command's
    // onPostExecuteRequest and params.
    class RbNetworkCommandDelegate extends ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String response) {
            return "";
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // A folder-access-denied outcome is mapped to an OK status that carries no value.
            return new CommandStatus.OK<>();
        }

        @Override
        public CommandStatus<?> onResponseOk(Response response) {
            try {
                return new CommandStatus.OK<>(onPostExecuteRequest(response));
            } catch (PostExecuteException e) {
                // A parse failure becomes a status carrying the wrapped exception instead of an
                // exception thrown to the caller.
                return new ArtistoCmdStatus.GSON_SYNTAX_EXCEPTION<>(e);
            }
        }

        @Override
        protected CommandStatus<?> onError(Response response) {
            return super.onError(response);
        }

    }
}
