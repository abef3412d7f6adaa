/*
 * Holds a latitude, a longitude and a coordinate-system tag, and carries them between components
 * as a Parcelable. It can be built empty and filled with setters, or built from a BDLocation,
 * which copies only the two coordinates and leaves type null.
 */
package com.lanrerio.android.dragonball.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.location.BDLocation;

/**
 * A point on the map. type names its coordinate system (MapUtil.BAIDU_LAT or GAODE_LAT).
 */
public class Location implements Parcelable {
	private double latitude;
	private double longitude;
	private String type;

	public Location() {
	}

	public Location(BDLocation location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is latitude, longitude, type. createFromParcel must read in exactly this
		// order.
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(type);
	}

	public static final Creator<Location> CREATOR = new Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel source) {
			// The creator sets the fields directly and leaves type as it was parcelled, null
			// included.
			Location location = new Location();
			location.latitude = source.readDouble();
			location.longitude = source.readDouble();
			location.type = source.readString();
			return location;
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
