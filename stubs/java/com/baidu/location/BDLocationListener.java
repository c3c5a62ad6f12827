/*
 * Stand-in for the location SDK's listener interface (com.baidu.location.BDLocationListener),
 * which cannot be had. Only the members the app implements.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
