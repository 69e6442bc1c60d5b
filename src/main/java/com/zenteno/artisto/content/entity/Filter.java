/*
 * Holds one filter's description (URL, server id, local id, title, tag and watermark) and carries
 * it between Android components as a Parcelable. Setters return this so a filter can be built in
 * one chained expression. equals and hashCode look only at URL, server id and title. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, and CREATOR is the
 * hook Android uses to rebuild a Filter from a Parcel.
 */
package com.zenteno.artisto.content.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Filter implements Parcelable {
    public Filter() {
    }

    public String getUrl() {
        return mUrl;
    }

    public Filter setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getServerId() {
        return mServerId;
    }

    public Filter setServerId(String id) {
        mServerId = id;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public Filter setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * The filter's tag, shared as its hashtag.
     */
    public String getTag() {
        return mTag;
    }

    public Filter setTag(String tag) {
        mTag = tag;
        return this;
    }

    public String getSharingHashTag() {
        return mTag;
    }

    public Filter setWatermark(String watermark) {
        mWatermark = watermark;
        return this;
    }

    private String mUrl;
    private String mServerId;
    private Long mId;
    private String mTitle;
    private String mTag;
    private String mWatermark;

    @Override
    public boolean equals(Object o) {
        // Two filters are equal when URL, server id and title match, with null equal only to null;
        // tag, watermark and id are ignored, so filters differing only in those count as the same.
        if (this == o) return true;
        if (!(o instanceof Filter)) return false;

        Filter filter = (Filter) o;

        if (mUrl != null ? !mUrl.equals(filter.mUrl) : filter.mUrl != null) return false;
        if (mServerId != null ? !mServerId.equals(filter.mServerId) : filter.mServerId != null)
            return false;
        return !(mTitle != null ? !mTitle.equals(filter.mTitle) : filter.mTitle != null);

    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals, with null adding 0, so equal filters always
        // produce equal hashes.
        int result = mUrl != null ? mUrl.hashCode() : 0;
        result = 31 * result + (mServerId != null ? mServerId.hashCode() : 0);
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Filter{");
        sb.append("mUrl='").append(mUrl).append('\'');
        sb.append(", mServerId='").append(mServerId).append('\'');
        sb.append(", mId=").append(mId);
        sb.append(", mTitle='").append(mTitle).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these back in exactly this order; adding or moving a field
        // on one side only would shift every later value.
        dest.writeString(this.mUrl);
        dest.writeString(this.mServerId);
        // writeValue is used because mId is a boxed Long that may be null; readValue in the Parcel
        // constructor returns that null again.
        dest.writeValue(this.mId);
        dest.writeString(this.mTitle);
        dest.writeString(this.mTag);
        dest.writeString(this.mWatermark);
    }

    protected Filter(Parcel in) {
        this.mUrl = in.readString();
        this.mServerId = in.readString();
        this.mId = (Long) in.readValue(Long.class.getClassLoader());
        this.mTitle = in.readString();
        this.mTag = in.readString();
        this.mWatermark = in.readString();
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
