/*
 * Upload parameters that add one annotated GET value named "loop" to the inherited file
 * parameters. Equality, hashing and parceling each extend the base class by this single field. The
 * parcel constructor must read fields in the same order that writeToParcel writes them: base
 * fields first, then the flag.
 */
package com.zenteno.artisto.cmd.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

public final class BoomerangUploadParams extends UploadMediaCommandBase.Params {

    /**
     * Initialized to true and never reassigned, so every instance carries loop as true.
     */
    @Param(method = HttpMethod.GET, name = "loop")
    private final Boolean mBoomerang = true;

    public BoomerangUploadParams(File file) {
        super(file);
    }

    public BoomerangUploadParams(String file) {
        super(file);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoomerangUploadParams)) return false;
        if (!super.equals(o)) return false;

        BoomerangUploadParams that = (BoomerangUploadParams) o;

        // Equal only when the base fields match and both flags are equal or both null.
        return !(mBoomerang != null ? !mBoomerang.equals(that.mBoomerang) : that.mBoomerang != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mBoomerang != null ? mBoomerang.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BoomerangUploadParams{");
        sb.append("mBoomerang=").append(mBoomerang);
        sb.append('}');
        return sb.toString();
    }

    public static final Parcelable.Creator<BoomerangUploadParams> CREATOR = new Parcelable.Creator<BoomerangUploadParams>() {
        @Override
        public BoomerangUploadParams createFromParcel(Parcel in) {
            return new BoomerangUploadParams(in);
        }

        @Override
        public BoomerangUploadParams[] newArray(int size) {
            return new BoomerangUploadParams[size];
        }
    };

    protected BoomerangUploadParams(Parcel in) {
        super(in);
        // Reads the value that writeToParcel wrote last so the parcel position stays aligned. The
        // result is dropped because the final field already holds true from its initializer.
        in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mBoomerang);
    }
}
