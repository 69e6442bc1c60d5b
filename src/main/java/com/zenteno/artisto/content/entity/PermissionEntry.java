/*
 * Describes one app permission for display: the permission's string form plus string and drawable
 * resource ids for its description, image and name. It passes between Android components as a
 * Parcelable, writing and reading the four fields in one fixed order, and turns the string back
 * into a Permission on demand. Equality and hashing look only at the permission string, so entries
 * for the same permission are equal even when their resources differ.
 */
package com.zenteno.artisto.content.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.Permission;

public class PermissionEntry implements Parcelable {

    private final String mValue;

    @StringRes
    private final int mDescription;

    @DrawableRes
    private final int mImage;

    @StringRes
    private final int mName;

    /**
     * Keeps permission.toString() rather than the enum itself, which is why getPermission has to
     * map it back.
     */
    public PermissionEntry(@NonNull Permission permission, int description, int image, int name) {
        mValue = permission.toString();
        mDescription = description;
        mImage = image;
        mName = name;
    }

    public int getDescription() {
        return mDescription;
    }

    public int getImage() {
        return mImage;
    }

    public Permission getPermission() {
        // valueOf succeeds only when the stored string is exactly a Permission constant name;
        // otherwise the error is rethrown with that string in its message.
        try {
            return Permission.valueOf(mValue);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("permission not found for value : " + mValue);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermissionEntry)) return false;

        PermissionEntry that = (PermissionEntry) o;

        return mValue != null ? mValue.equals(that.mValue) : that.mValue == null;

    }

    @Override
    public int hashCode() {
        return mValue != null ? mValue.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PermissionEntry{");
        sb.append("mValue='").append(mValue).append('\'');
        sb.append(", mDescription=").append(mDescription);
        sb.append(", mImage=").append(mImage);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Factory for the external storage write permission with its fixed description, gallery icon
     * and settings hint resources.
     */
    public static PermissionEntry createStoragePermission() {
        return new PermissionEntry(Permission.WRITE_EXTERNAL_STORAGE, R.string.permission_fragment_desc_storage, R.drawable.ic_gallery, R.string.system_settings_permission_suggest_storage);
    }

    public int getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor, or fields are read
        // into the wrong slots.
        dest.writeString(this.mValue);
        dest.writeInt(this.mDescription);
        dest.writeInt(this.mImage);
        dest.writeInt(this.mName);
    }

    protected PermissionEntry(Parcel in) {
        this.mValue = in.readString();
        this.mDescription = in.readInt();
        this.mImage = in.readInt();
        this.mName = in.readInt();
    }

    public static final Parcelable.Creator<PermissionEntry> CREATOR = new Parcelable.Creator<PermissionEntry>() {
        @Override
        public PermissionEntry createFromParcel(Parcel source) {
            return new PermissionEntry(source);
        }

        @Override
        public PermissionEntry[] newArray(int size) {
            return new PermissionEntry[size];
        }
    };
}
