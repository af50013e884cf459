/*
 * Holds one office's settings and carries them between components as a Parcelable, the form
 * OfficeActivity reads from its "Data" extra. The no-argument constructor marks every number as
 * unset, and the parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

//---------------------------- Store office data --------------------------------
public class OfficeData implements Parcelable {

	public long kmazsNumber;
	public long officeNumber;
	/**
	 * Index into channelTypes.
	 */
	public int channel;
	public String kmazsName;
	public String companyName;

	/**
	 * A label's position in the array is the channel value it stands for.
	 */
	public static String[] channelTypes = new String[] {
		"RS-485",
		"GSM-модем"
	};
	
	/**
	 * -1 marks a number as not yet set.
	 */
	public OfficeData() {
		// not initialized
		kmazsNumber = -1;
		officeNumber = -1;
		channel = -1;
		kmazsName = "";
		companyName = "";
	}
	
	/**
	 * Reads in the same order writeToParcel writes; changing one requires changing the other.
	 */
	private OfficeData(Parcel parcel) {
		kmazsNumber = parcel.readLong();
		officeNumber = parcel.readLong();
		channel = parcel.readInt();
		kmazsName = parcel.readString();
		companyName = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(kmazsNumber);
		parcel.writeLong(officeNumber);
		parcel.writeInt(channel);
		parcel.writeString(kmazsName);
		parcel.writeString(companyName);
	}
	
	/**
	 * Parcelable requires this CREATOR to rebuild objects from a parcel.
	 */
	public static final Parcelable.Creator<OfficeData> CREATOR
		= new Parcelable.Creator<OfficeData>() {
		
		@Override
		public OfficeData createFromParcel(Parcel parcel) {
			return new OfficeData(parcel);
		}
		
		@Override
		public OfficeData[] newArray(int size) {
			return new OfficeData[size];
		}
	};

}
