/*
 * Holds a grammar's name and its ordered slots and carries them across processes as a Parcelable.
 * The name is written first, then the slots as a typed list; the Parcel constructor reads them
 * back in the same order through Slot.CREATOR.
 */
package com.drarolin.robot.sdk.voice.grammar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A grammar for the recognizer: a sentence is one word of each slot, in order
 */
public class GrammarConstraint implements Parcelable {

    private String mName;
    private List<Slot> mSlotList;

    /**
     * Keeps the given list itself, so later changes to that list or its slots show up in this
     * constraint; a null or empty list is not refused here.
     */
    public GrammarConstraint(String name, List<Slot> slotList) {
        mName = name;
        mSlotList = slotList;
    }

    protected GrammarConstraint(Parcel in) {
        mName = in.readString();
        // readTypedList fills an existing list, so one has to be created first.
        mSlotList = new ArrayList<>();
        in.readTypedList(mSlotList, Slot.CREATOR);
    }

    public String getName() {
        return mName;
    }

    public List<Slot> getSlotList() {
        return mSlotList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeTypedList(mSlotList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GrammarConstraint> CREATOR = new Creator<GrammarConstraint>() {
        @Override
        public GrammarConstraint createFromParcel(Parcel in) {
            return new GrammarConstraint(in);
        }

        @Override
        public GrammarConstraint[] newArray(int size) {
            return new GrammarConstraint[size];
        }
    };
}
