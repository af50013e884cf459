package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Record shown by EventActivity, passed in intent extras under the key "Data".
 */
public class EventData implements Parcelable {
    public Date date;
    public String username, car, code;
    public int param1, param2, index;

    public EventData() {
    }

    /** Reads in the order writeToParcel writes. */
    protected EventData(Parcel in) {
        this.date = new Date(in.readLong());
        this.username = in.readString();
        this.car = in.readString();
        this.code = in.readString();
        this.param1 = in.readInt();
        this.param2 = in.readInt();
        this.index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(date.getTime());
        parcel.writeString(username);
        parcel.writeString(car);
        parcel.writeString(code);
        parcel.writeInt(param1);
        parcel.writeInt(param2);
        parcel.writeInt(index);
    }

    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
