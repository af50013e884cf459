/*
 * Holds a list of Fuel objects and carries it through a Parcel: writeToParcel writes the list, and
 * CREATOR's private constructor reads it back using Fuel's class loader. Lookups by id scan in
 * order and return the first match.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FuelsData implements Parcelable {
	private ArrayList<Fuel> fuels;
	
	public FuelsData() {
		this.fuels = new ArrayList<Fuel>();
	}
	/**
	 * The field is still null when this constructor runs, so a new list is always made before
	 * readList fills it.
	 */
	private FuelsData(Parcel in) {
	    if (fuels == null) 
	    	this.fuels = new ArrayList<Fuel>();
	    
	    in.readList(this.fuels, Fuel.class.getClassLoader());
	}
    
    public void addFuel(Fuel fuel) {
    	this.fuels.add(fuel);
    }
    
	public void addFuel(long id, String name) {
		this.fuels.add(new Fuel(id, name));
    }
	
	public void removeFuelByIndex(int index) {
		// An int argument selects ArrayList.remove by position; an index out of range throws.
		this.fuels.remove(index);
    }
	
	public void removeFuelById(int id) {
		// Only the first Fuel with a matching id is removed; breaking right after the removal
		// keeps the loop from continuing over a changed list.
		for (Fuel f : fuels) { 
			if (f.getId() == id) {
				fuels.remove(f);
				break;
			}
		}
    }
    
    public String getFuelName(long id) {
    	for (Fuel f : fuels) { 
    		if (f.getId() == id) {
    			return f.getName();
    		}
    	}
    	
    	return "???";
    }
    public String[] getFuelNames() {
    	String[] names = new String[fuels.size()];
    	
    	for (int i = 0; i < names.length; i++) {
    		names[i] = fuels.get(i).getName();
    	}
    	
    	return names;
    }
    
    /**
     * A missing id returns a placeholder with id -1 and name "???" instead of null. getFuelByIndex
     * does the same for an index at or past the end.
     */
    public Fuel getFuel(long id) {
    	for (Fuel f : fuels) { 
    		if (f.getId() == id) {
    			return f;
    		}
    	}
    	
    	return new Fuel(-1, "???");
    }
    public Fuel getFuelByIndex(int index) {
    	if(fuels.size() > index){
    		return fuels.get(index);
    	}else{
    		return new Fuel(-1, "???");
    	}
    }
    
    public ArrayList<Fuel> getFuels() {
		return fuels;
	}
    
    public int getCount() {
		return fuels.size();
	}
    
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
    	for (Fuel f : fuels) {
    		sb.append(f.getName() + " ");
    	}
    	
    	return sb.toString();
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeList(this.fuels);
	}
	public static final Parcelable.Creator<FuelsData> CREATOR = new Parcelable.Creator<FuelsData>() {
        public FuelsData createFromParcel(Parcel in) {
            return new FuelsData(in); 
        }
        public FuelsData[] newArray(int size) {
            return new FuelsData[size];
        }
    };
}
