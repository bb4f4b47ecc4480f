/*
 * Holds a slot's name, whether it may be left out, and the words that may fill it. It parcels them
 * in the order name, optional flag as an int, then word list, and the Parcel constructor reads
 * them back in that same order. Words are added in arrays and kept in insertion order, duplicates
 * included.
 */
package com.drarolin.robot.sdk.voice.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One place of a grammar constraint: the words that may stand there
 */
public class Slot implements Parcelable {

    private String mName;
    private boolean isOptional;
    private List<String> mWordList = new ArrayList<>();

    public Slot(String name) {
        mName = name;
    }

    protected Slot(Parcel in) {
        mName = in.readString();
        // The flag is written as 1 or 0 with writeInt, and any non-zero value reads back as true.
        isOptional = in.readInt() != 0;
        in.readStringList(mWordList);
    }

    public String getName() {
        return mName;
    }

    public boolean isOptional() {
        return isOptional;
    }

    public void setOptional(boolean optional) {
        isOptional = optional;
    }

    public List<String> getWordList() {
        return mWordList;
    }

    /**
     * A null array makes Arrays.asList throw NullPointerException; null words inside the array are
     * kept.
     */
    public void addWordsArray(String[] words) {
        mWordList.addAll(Arrays.asList(words));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(isOptional ? 1 : 0);
        dest.writeStringList(mWordList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Slot> CREATOR = new Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel in) {
            return new Slot(in);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
