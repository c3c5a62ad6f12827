/*
 * Stand-in for the location SDK's position fix (com.baidu.location.BDLocation), which cannot be
 * had. Only the members the app calls: the position of an Android location fix.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double latitude, longitude;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
