/*
 * Wraps the recognized text in a single string so it can cross processes as a Parcelable; the
 * Parcel holds only that string.
 */
package com.drarolin.robot.sdk.voice.recognition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The recognized text
 */
public class RecognitionResult implements Parcelable {

    private String mRecognitionResult;

    public RecognitionResult(String result) {
        mRecognitionResult = result;
    }

    protected RecognitionResult(Parcel in) {
        // Text written as null with writeString reads back as null, so getRecognitionResult can
        // return null.
        mRecognitionResult = in.readString();
    }

    public String getRecognitionResult() {
        return mRecognitionResult;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRecognitionResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecognitionResult> CREATOR = new Creator<RecognitionResult>() {
        @Override
        public RecognitionResult createFromParcel(Parcel in) {
            return new RecognitionResult(in);
        }

        @Override
        public RecognitionResult[] newArray(int size) {
            return new RecognitionResult[size];
        }
    };
}
