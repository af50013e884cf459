/*
 * Carries the same tank settings as TankData, but as int fields, through an Android Parcel. An
 * index is passed up to AbstractData by both constructors. When parcelling, AbstractData writes
 * and reads its own part first. The eleven int fields then follow in a fixed order.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class TankDataNew extends AbstractData {
    public int number;
    public int fuel;
    public int volumeMax;
    public int volumeMin;
    public int siuType;
    public int siuEnabled;
    public int levelMax;
    public int levelMin;
    public int siuAddress;
    public int volumeType;
    public int calibrationTable;

    /**
     * Builds a record whose own fields all start at zero, with only the index handed to the
     * superclass.
     */
    protected TankDataNew(int index) {
        super(index);
    }

    /**
     * super(in) runs first and consumes the base part of the stream. This matches the
     * super.writeToParcel call that opens writeToParcel.
     */
    protected TankDataNew(Parcel in) {
        super(in);
        number = in.readInt();
        fuel = in.readInt();
        volumeMax = in.readInt();
        volumeMin = in.readInt();
        siuType = in.readInt();
        siuEnabled = in.readInt();
        levelMax = in.readInt();
        levelMin = in.readInt();
        siuAddress = in.readInt();
        volumeType = in.readInt();
        calibrationTable = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field here is written as an int, whereas TankData writes longs for most fields. A
     * parcel written by one class therefore cannot be read back by the other.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(number);
        parcel.writeInt(fuel);
        parcel.writeInt(volumeMax);
        parcel.writeInt(volumeMin);
        parcel.writeInt(siuType);
        parcel.writeInt(siuEnabled);
        parcel.writeInt(levelMax);
        parcel.writeInt(levelMin);
        parcel.writeInt(siuAddress);
        parcel.writeInt(volumeType);
        parcel.writeInt(calibrationTable);
    }

    public static final Parcelable.Creator<TankDataNew> CREATOR = new Parcelable.Creator<TankDataNew>() {
        @Override
        public TankDataNew createFromParcel(Parcel in) {
            return new TankDataNew(in);
        }

        @Override
        public TankDataNew[] newArray(int size) {
            return new TankDataNew[size];
        }
    };
}
