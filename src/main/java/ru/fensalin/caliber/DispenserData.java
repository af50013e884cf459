/*
 * Holds the settings of one dispenser as public fields and carries them between Android components
 * as a Parcel. writeToParcel writes every field in declaration order, and the Parcel constructor,
 * called through CREATOR, reads them back in that same order with the same int or long width.
 * Because the Parcel has no field names, any field added, removed or retyped must be changed in
 * both methods at the same place, or every later field is read wrongly. The static string arrays
 * hold fixed Russian display labels.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class DispenserData implements Parcelable {
	/**
	 * Android looks up this static CREATOR field to rebuild a DispenserData from a Parcel; without
	 * it the object cannot be read back.
	 */
	public static final Parcelable.Creator<DispenserData> CREATOR
	    = new Parcelable.Creator<DispenserData>() {
		public DispenserData createFromParcel(Parcel in) {
			return new DispenserData(in);
		}

		// Returns an array of nulls of the given size, which the platform fills when reading a
		// typed array.
		public DispenserData[] newArray(int size) {
			return new DispenserData[size];
		}
	};
	
	public static String[] dispenserTypes = new String[] {"Не установлена", "Электромеханическая", "Ливны", "Нара 5000", "Gilbarco", "Sanki", "Шельф", "Adast", "Sanki V2", "ПК Электроникс", "Счетчик прихода"};
	public static String[] pistolTypes = new String[] {"Кнопка на замыкание", "Кнопка на размыкание", "Пистолет на замыкание", "Пистолет на размыкание"};
	public static String[] valveTypes = new String[] {"Импульсный", "Статический"};
	public static String[] consumptionSensorTypes = new String[] {"Двухфазный", "Однофазный"};
	public static String[] inversionTypes = new String[] {"Без инверсии", "С инверсией"};
	
	public int enabled;
	public int dispenserType;
	public long number;
	public long tankNumber;
	public long postAddress;
	public long pistolAddress;
	public long nozzleAddress;
	public int directStart;
	public long subType;
	public long dozeMin;
	public long dozeMax;
	public long impulsePerLiter;
	public int pistolType;
	public int valveType;
	public long firstImpulseTime;
	public long nextImpulseTime;
	public long magneticStarterDelay;
	public long magneticStarterOff;
	public long smallStart;
	public long impulseValveTime;
	public long loweredConsumption;
	public int consumptionSensor;
	public int inversion;
	public long adjustmentRatio;
	public long overflow;
	public long counter;
	public long index;

	/**
	 * The empty constructor leaves every number at zero, so the caller fills in the fields.
	 */
	public DispenserData() {}
	
	/**
	 * Each read must match the write at the same position in writeToParcel: the seven int fields
	 * use readInt and all others use readLong, so mixing up one width shifts every value that
	 * follows.
	 */
	protected DispenserData(Parcel in) {
		enabled = in.readInt();
		dispenserType = in.readInt();
		number = in.readLong();
		tankNumber = in.readLong();
		postAddress = in.readLong();
		pistolAddress = in.readLong();
		nozzleAddress = in.readLong();
		directStart = in.readInt();
		subType = in.readLong();
		dozeMin = in.readLong();
		dozeMax = in.readLong();
		impulsePerLiter = in.readLong();
		pistolType = in.readInt();
		valveType = in.readInt();
		firstImpulseTime = in.readLong();
		nextImpulseTime = in.readLong();
		magneticStarterDelay = in.readLong();
		magneticStarterOff = in.readLong();
		smallStart = in.readLong();
		impulseValveTime = in.readLong();
		loweredConsumption = in.readLong();
		consumptionSensor = in.readInt();
		inversion = in.readInt();
		adjustmentRatio = in.readLong();
		overflow = in.readLong();
		counter = in.readLong();
		index = in.readLong();
	}
	
	@Override
	public int describeContents() {
		// Zero says the Parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order here sets the format that the Parcel constructor reads.
		parcel.writeInt(enabled);
		parcel.writeInt(dispenserType);
		parcel.writeLong(number);
		parcel.writeLong(tankNumber);
		parcel.writeLong(postAddress);
		parcel.writeLong(pistolAddress);
		parcel.writeLong(nozzleAddress);
		parcel.writeInt(directStart);
		parcel.writeLong(subType);
		parcel.writeLong(dozeMin);
		parcel.writeLong(dozeMax);
		parcel.writeLong(impulsePerLiter);
		parcel.writeInt(pistolType);
		parcel.writeInt(valveType);
		parcel.writeLong(firstImpulseTime);
		parcel.writeLong(nextImpulseTime);
		parcel.writeLong(magneticStarterDelay);
		parcel.writeLong(magneticStarterOff);
		parcel.writeLong(smallStart);
		parcel.writeLong(impulseValveTime);
		parcel.writeLong(loweredConsumption);
		parcel.writeInt(consumptionSensor);
		parcel.writeInt(inversion);
		parcel.writeLong(adjustmentRatio);
		parcel.writeLong(overflow);
		parcel.writeLong(counter);
		parcel.writeLong(index);
	}
}
