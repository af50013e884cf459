package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One fuel of the device's fuel table: its id, by which users, limits and tanks refer to it, and
 * its name.
 */
public class Fuel implements Parcelable {
    private long id;
    private String name;

    public Fuel(long id, String name) {
        this.id = id;
        this.name = name;
    }

    private Fuel(Parcel in) {
        id = in.readLong();
        name = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
    }

    public static final Parcelable.Creator<Fuel> CREATOR = new Parcelable.Creator<Fuel>() {
        public Fuel createFromParcel(Parcel in) {
            return new Fuel(in);
        }

        public Fuel[] newArray(int size) {
            return new Fuel[size];
        }
    };
}
