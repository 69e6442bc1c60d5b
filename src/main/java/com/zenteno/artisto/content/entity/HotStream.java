/*
 * Models a feed response that Gson fills from JSON: a list of posts under the "stream" key, each
 * post grouping a user, a media item, a source and an info block. Every nested class maps JSON
 * keys to private fields through @SerializedName and exposes them only through getters, so
 * instances come from deserialization rather than being built in code. A key missing from the JSON
 * leaves its field null, and only Info.getDescription replaces null, with an empty string. The
 * toString methods nest, so printing a Post prints all four of its parts.
 */
package com.zenteno.artisto.content.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HotStream {

    @SerializedName(value = "stream")
    private List<Post> mPosts;

    /**
     * Returns the list stored from the "stream" key itself, not a copy, and null when that key was
     * absent.
     */
    public List<Post> getPosts() {
        return mPosts;
    }

    /**
     * Author of a post, read from the "userpic" and "username" keys.
     */
    public static class User {

        @SerializedName(value = "userpic")
        private String mAvatarUrl;

        @SerializedName(value = "username")
        private String mName;

        public String getAvatarUrl() {
            return mAvatarUrl;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("User{");
            sb.append("mAvatarUrl='").append(mAvatarUrl).append('\'');
            sb.append(", mName='").append(mName).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    public static class Media {

        @SerializedName(value = "id")
        private String mId;

        @SerializedName(value = "type")
        private Type mType;

        @SerializedName(value = "link")
        private String mUrl;

        public String getId() {
            return mId;
        }

        public Type getType() {
            return mType;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Media{");
            sb.append("mId='").append(mId).append('\'');
            sb.append(", mType=").append(mType);
            sb.append(", mUrl='").append(mUrl).append('\'');
            sb.append('}');
            return sb.toString();
        }

        /**
         * Gson maps the JSON strings "photo" and "video" to these constants; a missing type leaves
         * Media's field null.
         */
        public static enum Type {
            @SerializedName(value = "photo")
            PHOTO,

            @SerializedName(value = "video")
            VIDEO
        }
    }

    public static class Info {
        @SerializedName(value = "filter")
        private String mDescription;

        public String getDescription() {
            // Turns a missing or null "filter" value into an empty string so callers can use it
            // without a null check.
            return mDescription == null ? "" : mDescription;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Info{");
            sb.append("mDescription='").append(mDescription).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Where a post came from: an "app" name and a "link", mapped separately from Media's own
     * "link" key.
     */
    public static class Source {

        @SerializedName(value = "app")
        private String mApp;

        @SerializedName(value = "link")
        private String mUrl;

        public String getApp() {
            return mApp;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Source{");
            sb.append("mApp='").append(mApp).append('\'');
            sb.append(", mUrl='").append(mUrl).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Groups the four nested objects of one feed entry; any of them may be null when its key is
     * absent.
     */
    public static class Post {

        @SerializedName(value = "user")
        private User mUser;

        @SerializedName(value = "media")
        private Media mMedia;

        @SerializedName(value = "source")
        private Source mSource;

        @SerializedName(value = "info")
        private Info mInfo;

        public User getUser() {
            return mUser;
        }

        public Media getMedia() {
            return mMedia;
        }

        public Source getSource() {
            return mSource;
        }

        public Info getInfo() {
            return mInfo;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Post{");
            sb.append("mUser=").append(mUser);
            sb.append(", mMedia=").append(mMedia);
            sb.append(", mSource=").append(mSource);
            sb.append(", mInfo=").append(mInfo);
            sb.append('}');
            return sb.toString();
        }
    }
}
