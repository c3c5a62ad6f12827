/*
 * Stand-in for the location SDK's request options (com.baidu.location.LocationClientOption),
 * which cannot be had. Only the setters the app calls; LocationClient reads openGps.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String addrType = "";
	String coorType = "";
	boolean cacheDisabled;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	// The stand-in reports the device's own (WGS84) coordinates whatever type is asked for.
	public void setCoorType(String type) {
		coorType = type;
	}

	public void disableCache(boolean disable) {
		cacheDisabled = disable;
	}
}
