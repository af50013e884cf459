/*
 * Holds a service prohibition setting: an enabled flag plus start and end times for four periods,
 * in public fields that the editing screen changes directly. It implements Parcelable so it can
 * travel in an intent and be rebuilt through CREATOR, which calls the Parcel constructor.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ServiceProhibitionData implements Parcelable {
    public boolean enabled;

    public Date period1Start;
    public Date period1End;
    public Date period2Start;
    public Date period2End;
    public Date period3Start;
    public Date period3End;
    public Date period4Start;
    public Date period4End;

    /**
     * Rebuilds instances and arrays from a parcel, as the Parcelable contract requires.
     */
    public static final Creator<ServiceProhibitionData> CREATOR = new Creator<ServiceProhibitionData>() {
        @Override
        public ServiceProhibitionData createFromParcel(Parcel in) {
            return new ServiceProhibitionData(in);
        }

        @Override
        public ServiceProhibitionData[] newArray(int size) {
            return new ServiceProhibitionData[size];
        }
    };

    public ServiceProhibitionData(boolean enabled, Date period1Start, Date period1End, Date period2Start, Date period2End, Date period3Start, Date period3End, Date period4Start, Date period4End) {
        this.enabled = enabled;
        this.period1Start = period1Start;
        this.period1End = period1End;
        this.period2Start = period2Start;
        this.period2End = period2End;
        this.period3Start = period3Start;
        this.period3End = period3End;
        this.period4Start = period4Start;
        this.period4End = period4End;
    }

    /**
     * Reads in exactly the order writeToParcel writes: one byte for the flag, then eight longs
     * from period1Start to period4End. Changing the order in only one of the two methods would mix
     * up the periods.
     */
    protected ServiceProhibitionData(Parcel in) {
        enabled = in.readByte() != 0;
        period1Start = new Date(in.readLong());
        period1End = new Date(in.readLong());
        period2Start = new Date(in.readLong());
        period2End = new Date(in.readLong());
        period3Start = new Date(in.readLong());
        period3End = new Date(in.readLong());
        period4Start = new Date(in.readLong());
        period4End = new Date(in.readLong());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as one byte, 1 or 0, then each Date as milliseconds since the epoch,
        // so only the instant is kept.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeLong(period1Start.getTime());
        dest.writeLong(period1End.getTime());
        dest.writeLong(period2Start.getTime());
        dest.writeLong(period2End.getTime());
        dest.writeLong(period3Start.getTime());
        dest.writeLong(period3End.getTime());
        dest.writeLong(period4Start.getTime());
        dest.writeLong(period4End.getTime());
    }
}
