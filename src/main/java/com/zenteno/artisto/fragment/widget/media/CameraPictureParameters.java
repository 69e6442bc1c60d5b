/*
 * Carries a single boolean through a Parcel as one byte, 1 for true and 0 for false. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them, and Android
 * rebuilds the object through CREATOR.
 */
package com.zenteno.artisto.fragment.widget.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the camera screen was held when it took its picture; kept across restarts in the saved
 * state.
 */
public class CameraPictureParameters implements Parcelable {

    public boolean portrait;

    public CameraPictureParameters() {
    }

    protected CameraPictureParameters(Parcel in) {
        // Any nonzero byte reads as portrait.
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
