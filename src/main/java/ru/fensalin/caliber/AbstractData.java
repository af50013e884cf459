package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the records that AbstractActivity edits: index is the record's position in the device's
 * table, negative for a record not saved yet.
 */
public abstract class AbstractData implements Parcelable {
    public int index;

    protected AbstractData(int index) {
        this.index = index;
    }

    protected AbstractData(Parcel in) {
        index = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(index);
    }
}
