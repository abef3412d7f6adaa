/*
 * Keeps only latitude, longitude and altitude; the SDK's BDLocation reports more.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one fix.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final double altitude;

	BDLocation(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
