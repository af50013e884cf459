/*
 * Holds the fields of one income record and lets it travel between activities in a Bundle through
 * Parcelable. writeToParcel writes seven strings and then four ints, and the Parcel constructor
 * reads them back in exactly that order.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class IncomeData implements Parcelable {
	public String incomeType, start, end, ttn, username, car, fuelname;
    public int tankNumber, dozeFact, dozeTTN, index;
	public IncomeData() {
    }

    /**
     * Reads must mirror writeToParcel field by field. Adding or reordering a field in one place
     * without the other shifts every following value.
     */
    protected IncomeData(Parcel in) {
        this.incomeType = in.readString();
        this.start = in.readString();
        this.end = in.readString();
        this.ttn = in.readString();
        this.username = in.readString();
        this.car = in.readString();
        this.fuelname = in.readString();
        this.tankNumber = in.readInt();
        this.dozeFact = in.readInt();
        this.dozeTTN = in.readInt();
        this.index = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(incomeType);
        parcel.writeString(start);
        parcel.writeString(end);
        parcel.writeString(ttn);
        parcel.writeString(username);
        parcel.writeString(car);
        parcel.writeString(fuelname);
        parcel.writeInt(tankNumber);
        parcel.writeInt(dozeFact);
        parcel.writeInt(dozeTTN);
        parcel.writeInt(index);
    }
    /**
     * Used by the platform to rebuild instances, for example by getParcelable in IncomeActivity.
     */
    public static final Parcelable.Creator<IncomeData> CREATOR = new Parcelable.Creator<IncomeData>() {
        @Override
        public IncomeData createFromParcel(Parcel in) {
            return new IncomeData(in);
        }

        @Override
        public IncomeData[] newArray(int size) {
            return new IncomeData[size];
        }
    };
}
