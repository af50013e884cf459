/*
 * Holds one fuel limit entry: user index, limit index, fuel id, amount, an action code and two
 * counters. It travels between components as a Parcelable, and writeToParcel and the private
 * Parcel constructor must handle the fields in the same order.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

public class Limit implements Parcelable {
	long userIndex;
	long limitIndex;
	long fuelId;			
	long amount;
	int action; 				
	long counterIn;
	long counterOut;
	
	public Limit(long useridx, long limitidx, long fuelid, long amount, int action, long cntin, long cntout) {
		this.userIndex     = useridx;
	    this.limitIndex    = limitidx;
		this.fuelId        = fuelid;
		this.amount        = amount;
		this.action        = action;
		this.counterIn     = cntin;
		this.counterOut    = cntout;	
	}
	
	/**
	 * action indexes this array, so only 0 to 2 have labels.
	 */
	public static final String actionTypes[] = {"Не учитывать", "Не ограничивать", "Применять"};
	
	@Override
	public String toString() {
		// Builds text such as "#5 100 л - Применять" for fuelId 5, amount 100 and action 2.
		StringBuilder builder = new StringBuilder();
		builder.append("#").append(fuelId).append(" ");
		builder.append(amount).append(" ").append("л").append(" - ").append(actionTypes[action]);
		
		return builder.toString();
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in Limit(Parcel).
		dest.writeLong(userIndex);
		dest.writeLong(limitIndex);
		dest.writeLong(fuelId);
		dest.writeLong(amount);
		dest.writeInt  (action);
		dest.writeLong(counterIn);
		dest.writeLong(counterOut);
	}
	
	public static final Parcelable.Creator<Limit> CREATOR  = new Parcelable.Creator<Limit>() {
		public Limit createFromParcel(Parcel in) {
			return new Limit(in);
		}
		
		public Limit[] newArray(int size) {
			return new Limit[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them. Any change there must be mirrored here.
	 */
	private Limit(Parcel in) {
		this.userIndex    = in.readLong();
		this.limitIndex   = in.readLong();
		this.fuelId       = in.readLong();
		this.amount       = in.readLong();
		this.action       = in.readInt();
		this.counterIn    = in.readLong();
		this.counterOut   = in.readLong();
	}		
	
}
