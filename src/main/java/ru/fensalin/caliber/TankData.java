/*
 * Holds one tank's settings as public fields and carries them through an Android Parcel. Nine
 * fields are longs and three are ints. The Parcel constructor reads all twelve fields in exactly
 * the order and width that writeToParcel writes them. CREATOR rebuilds instances from that stream.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class TankData implements Parcelable {
    public static String[] siuTypes = {"Нет", "ПМП-201", "СИО", "Струна", "УЗИ-2.5", "ПМП-118", "OMNICOM", "VEEDER-ROOT", "Smartbox 2", "Piusi OCIO"};
    public static String[] volumeTypes = {"Расчет по уровню", "Считывать из уровнемера", "Обнулить"};

    public long number;
    public long fuel;
    public long volumeMax;
    public long volumeMin;
    public int siuType;
    public int siuEnabled;
    public long levelMax;
    public long levelMin;
    public long siuAddress;
    public int volumeType;
    public long calibrationTable;
    public long index;

    public TankData() {}

    /**
     * A Parcel stores no field names, so every read here must match writeToParcel in both sequence
     * and type (readLong against writeLong, readInt against writeInt). Reordering a field or
     * changing its type on either side shifts every value read after it.
     */
    protected TankData(Parcel in) {
        number = in.readLong();
        fuel = in.readLong();
        volumeMax = in.readLong();
        volumeMin = in.readLong();
        siuType = in.readInt();
        siuEnabled = in.readInt();
        levelMax = in.readLong();
        levelMin = in.readLong();
        siuAddress = in.readLong();
        volumeType = in.readInt();
        calibrationTable = in.readLong();
        index = in.readLong();
    }

    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(number);
        parcel.writeLong(fuel);
        parcel.writeLong(volumeMax);
        parcel.writeLong(volumeMin);
        parcel.writeInt(siuType);
        parcel.writeInt(siuEnabled);
        parcel.writeLong(levelMax);
        parcel.writeLong(levelMin);
        parcel.writeLong(siuAddress);
        parcel.writeInt(volumeType);
        parcel.writeLong(calibrationTable);
        parcel.writeLong(index);
    }

    /**
     * Android looks up this static CREATOR field by name to unmarshal TankData. newArray only
     * allocates an array whose slots are null.
     */
    public static final Creator<TankData> CREATOR = new Creator<TankData>() {
        @Override
        public TankData createFromParcel(Parcel in) {
            return new TankData(in);
        }

        @Override
        public TankData[] newArray(int size) {
            return new TankData[size];
        }
    };
}
