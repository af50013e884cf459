/*
 * Wraps a list of transit servers as a Parcelable: writeToParcel writes the list, and the parcel
 * constructor reads it back into a new ArrayList.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TransitServersListData implements Parcelable {
    public ArrayList<TransitServerData> servers;

    public TransitServersListData() {
        servers = new ArrayList<TransitServerData>();
    }

    protected TransitServersListData(Parcel in) {
        servers = new ArrayList<TransitServerData>();
        // The TransitServerData class loader lets readList find that class's CREATOR when it
        // rebuilds each element.
        in.readList(servers, TransitServerData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(servers);
    }

    public static final Creator<TransitServersListData> CREATOR = new Creator<TransitServersListData>() {
        @Override
        public TransitServersListData createFromParcel(Parcel in) {
            return new TransitServersListData(in);
        }

        @Override
        public TransitServersListData[] newArray(int size) {
            return new TransitServersListData[size];
        }
    };

}
