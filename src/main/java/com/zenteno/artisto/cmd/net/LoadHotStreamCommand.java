/*
 * Loads a HotStream through RbNetworkCommand, which parses the reply. It then prunes, in place,
 * every post that cannot be shown as a complete photo post before returning the same object.
 */
package com.zenteno.artisto.cmd.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenteno.artisto.content.entity.HotStream;

import java.util.Iterator;

public class LoadHotStreamCommand extends RbNetworkCommand<HotStream> {

    public LoadHotStreamCommand(Context context) {
        super(context, new Params<>("57297", HotStream.class));
    }

    @NonNull
    @Override
    protected HotStream onPostExecuteRequest(Response response) throws PostExecuteException {
        HotStream hotStream = super.onPostExecuteRequest(response);
        Iterator<HotStream.Post> postIterator = hotStream.getPosts().iterator();
        // Posts are removed through the iterator so the list can be changed while it is walked;
        // this mutates the list the HotStream holds.
        while (postIterator.hasNext()) {
            if (!valid(postIterator.next())) {
                postIterator.remove();
            }
        }
        return hotStream;
    }

    /**
     * A post is kept only if it is a photo with a non-empty media URL, has a user and info, and
     * has a source with a non-empty URL and an app; any null link drops it.
     */
    private boolean valid(HotStream.Post post) {
        return post != null
                && post.getUser() != null
                && post.getMedia() != null
                && post.getMedia().getType() == HotStream.Media.Type.PHOTO
                && !TextUtils.isEmpty(post.getMedia().getUrl())
                && post.getSource() != null
                && !TextUtils.isEmpty(post.getSource().getUrl())
                && post.getSource().getApp() != null
                && post.getInfo() != null;
    }
}
