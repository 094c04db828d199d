/*
 * Wraps a public ArrayList of LocationInfo whose add and remove lock on the list itself; the copy
 * constructor snapshots another instance's list into a new one.
 */
package com.alrivo.runtime;

import java.util.ArrayList;

public class LocationArrayList {
	
	public ArrayList<LocationInfo> value;
	
	public void add(LocationInfo locationInfo) {
		synchronized(value) {
			value.add(locationInfo);
		}
	}
	
	public void remove(LocationInfo locationInfo) {
		synchronized(value) {
			value.remove(locationInfo);
		}
	}
	
	public LocationArrayList(LocationArrayList other) {
		value = new ArrayList<LocationInfo>(other.value);
	}
	
	public LocationArrayList() {
		value = new ArrayList<LocationInfo>();
	}

}
