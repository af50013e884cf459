/*
 * Carries the two editable values of a one-off transaction, a reset flag and a time, as a
 * Parcelable so they can travel in an intent extra.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class OnceOnlyTransactionData implements Parcelable {
    public boolean reset;
    public Date time;

    public OnceOnlyTransactionData(boolean reset, Date time) {
        this.reset = reset;
        this.time = time;
    }

    protected OnceOnlyTransactionData(Parcel in) {
        // Reads fields in the order writeToParcel writes them: the flag as one byte, where nonzero
        // means true, then the time as epoch milliseconds.
        reset = in.readByte() != 0;
        time = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (reset ? 1 : 0));
        // time must be non-null here.
        dest.writeLong(time.getTime());
    }

    public static final Creator<OnceOnlyTransactionData> CREATOR = new Creator<OnceOnlyTransactionData>() {
        @Override
        public OnceOnlyTransactionData createFromParcel(Parcel in) {
            return new OnceOnlyTransactionData(in);
        }

        @Override
        public OnceOnlyTransactionData[] newArray(int size) {
            return new OnceOnlyTransactionData[size];
        }
    };
}
