package com.drarolin.robot.sdk.base.version;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The version of one side, the SDK or a service, and the oldest version code of the other side
 * that it still works with
 */
public class Version implements Parcelable {

    /**
     * Channel and name appear only in messages; check compares just the two codes.
     */
    private String mChannel;
    private String mVersionName;
    private int mVersionCode;
    private int mMinVersionCode;

    public Version(String channel, String versionName, int versionCode, int minVersionCode) {
        mChannel = channel;
        mVersionName = versionName;
        mVersionCode = versionCode;
        mMinVersionCode = minVersionCode;
    }

    protected Version(Parcel in) {
        // Reads in the order writeToParcel writes. Changing one side without the other mixes up
        // the fields.
        this(in.readString(), in.readString(), in.readInt(), in.readInt());
    }

    /**
     * @param name what is checked, named in the exception's message
     * @param other the other side's version
     * @throws VersionMismatchException when other is null, or one side is older than the other accepts
     */
    public void check(String name, Version other) throws VersionMismatchException {
        // The check works both ways: each side's code must be at least the other's minimum. E.g.
        // this (500000, min 400000) accepts other (450000, min 420000), but refuses other code
        // 390000, since 390000 < 400000.
        if (other == null
                || mVersionCode < other.mMinVersionCode || other.mVersionCode < mMinVersionCode) {
            throw new VersionMismatchException(name + ": " + this + " does not work with " + other);
        }
    }

    @Override
    public String toString() {
        // E.g. "STABLE 0.4.0 (400000, min 400000)".
        return mChannel + " " + mVersionName + " (" + mVersionCode + ", min " + mMinVersionCode + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mChannel);
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
        dest.writeInt(mMinVersionCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<Version> CREATOR = new Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
