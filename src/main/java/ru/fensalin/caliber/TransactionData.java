package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Record shown by TransactionActivity, passed in intent extras under the key "Data".
 */
public class TransactionData implements Parcelable {
    public Date date;
    public String user, car, fuelName;
    public int dozeFact, dozeWant, odometer, dispenser, index;

    public TransactionData() {
    }

    /** Reads in the order writeToParcel writes. */
    protected TransactionData(Parcel in) {
        this.date = new Date(in.readLong());
        this.user = in.readString();
        this.car = in.readString();
        this.fuelName = in.readString();
        this.dozeFact = in.readInt();
        this.dozeWant = in.readInt();
        this.odometer = in.readInt();
        this.dispenser = in.readInt();
        this.index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(date.getTime());
        parcel.writeString(user);
        parcel.writeString(car);
        parcel.writeString(fuelName);
        parcel.writeInt(dozeFact);
        parcel.writeInt(dozeWant);
        parcel.writeInt(odometer);
        parcel.writeInt(dispenser);
        parcel.writeInt(index);
    }

    public static final Parcelable.Creator<TransactionData> CREATOR = new Parcelable.Creator<TransactionData>() {
        @Override
        public TransactionData createFromParcel(Parcel in) {
            return new TransactionData(in);
        }

        @Override
        public TransactionData[] newArray(int size) {
            return new TransactionData[size];
        }
    };
}
