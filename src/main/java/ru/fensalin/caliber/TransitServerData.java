/*
 * Holds one transit server's device index, address and port, and makes it Parcelable so it can be
 * passed in intent extras. The parcel constructor must read the three fields in the same order
 * that writeToParcel writes them.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Данные по транзитному серверу
 */
public class TransitServerData implements Parcelable {
    public long index; // индекс значения в устройстве
    public String address; // адрес сервера
    public long port; // порт сервера

    public TransitServerData() {
        // The address starts empty rather than null, while index and port default to 0.
        address = "";
    }

    protected TransitServerData(Parcel in) {
        index = in.readLong();
        address = in.readString();
        port = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(index);
        parcel.writeString(address);
        parcel.writeLong(port);
    }

    public static final Creator<TransitServerData> CREATOR = new Creator<TransitServerData>() {
        @Override
        public TransitServerData createFromParcel(Parcel in) {
            return new TransitServerData(in);
        }

        @Override
        public TransitServerData[] newArray(int size) {
            return new TransitServerData[size];
        }
    };

}
