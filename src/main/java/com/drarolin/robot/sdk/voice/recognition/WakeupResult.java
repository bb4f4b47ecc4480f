/*
 * Wraps the heard wake-up word in a single string that crosses processes as a Parcelable, holding
 * only that string.
 */
package com.drarolin.robot.sdk.voice.recognition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The wake-up word heard
 */
public class WakeupResult implements Parcelable {

    private String mWakeupWord;

    public WakeupResult(String result) {
        mWakeupWord = result;
    }

    protected WakeupResult(Parcel in) {
        // A null word written with writeString reads back as null here.
        mWakeupWord = in.readString();
    }

    public String getWakeupWord() {
        return mWakeupWord;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mWakeupWord);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WakeupResult> CREATOR = new Creator<WakeupResult>() {
        @Override
        public WakeupResult createFromParcel(Parcel in) {
            return new WakeupResult(in);
        }

        @Override
        public WakeupResult[] newArray(int size) {
            return new WakeupResult[size];
        }
    };
}
