/*
 * Keeps an ordered list of Limit entries that can be changed by position or looked up and replaced
 * by limitIndex. The whole list travels as one Parcelable, using writeList and readList.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LimitData implements Parcelable {
	ArrayList<Limit> limits;
	
	public LimitData() {
		limits = new ArrayList<Limit>();
	}
		
	public void addLimit(long useridx, long limitidx, long fuelid, long amount, int action, long counterin, long counterout) {
		limits.add(new Limit(useridx, limitidx, fuelid, amount, action, counterin, counterout));		
	}

	public void addLimit(Limit limit) {
		limits.add(limit);		
	}
	
	public void setLimit(int index, Limit limit) {
		limits.set(index, limit);
	}

	/**
	 * An index at or past the end is ignored instead of removed.
	 */
	public void removeLimit(int index) {
		if (index < limits.size()) {
			limits.remove(index);
		}
	}
	
	/**
	 * Linear search that returns the first match, or null when no entry has that limitIndex.
	 */
	public Limit getLimitByIndex(long limitidx) {
		for (Limit limit : limits) {
			if (limit.limitIndex == limitidx) return limit;
		}
		return null;
	}

	/**
	 * Replaces the first entry with the same limitIndex. Returns false and adds nothing when no
	 * entry matches.
	 */
	public boolean setLimitByIndex(Limit limit) {
		for (int i = 0; i < limits.size(); i++ ) {
			if (limits.get(i).limitIndex == limit.limitIndex) {
				limits.set(i, limit);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the internal list itself, so changes made through it change this object.
	 */
	public ArrayList<Limit> getLimits() {
		return limits;
	}
	
	@Override
	public String toString() {
		// Each limit goes on its own line.
		StringBuilder builder = new StringBuilder();
		
		for (Limit limit : limits) {
			builder.append(limit.toString()).append("\n");
		}
		
		// Отбрасываем последний перевод строки
		return builder.length() == 0 ? "" : builder.substring(0, builder.length()-1);
	}
			
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each element is written as a Parcelable, so readList needs Limit's class loader to find
		// Limit.CREATOR.
		dest.writeList(limits);
	}
	
	public static final Parcelable.Creator<LimitData> CREATOR  = new Parcelable.Creator<LimitData>() {
		public LimitData createFromParcel(Parcel in) {
			return new LimitData(in);
		}
		
		public LimitData[] newArray(int size) {
			return new LimitData[size];
		}
	};
	
	@SuppressWarnings("unchecked")
	private LimitData(Parcel in) {
		limits = new ArrayList<Limit>();
		// Fills the new list with the Limit objects rebuilt through Limit.CREATOR.
		in.readList(limits, Limit.class.getClassLoader());
	}
}
