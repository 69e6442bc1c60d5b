package com.zenteno.artisto.fragment.widget.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picture parameters of the camera screen that survive its recreation: whether it was laid out in
 * portrait.
 */
public class CameraPictureParameters implements Parcelable {

    public boolean portrait;

    public CameraPictureParameters() {
    }

    protected CameraPictureParameters(Parcel in) {
        portrait = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (portrait ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CameraPictureParameters> CREATOR = new Creator<CameraPictureParameters>() {
        @Override
        public CameraPictureParameters createFromParcel(Parcel in) {
            return new CameraPictureParameters(in);
        }

        @Override
        public CameraPictureParameters[] newArray(int size) {
            return new CameraPictureParameters[size];
        }
    };
}
