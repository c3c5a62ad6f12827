/*
 * Stand-in for the location SDK's client (com.baidu.location.LocationClient), which cannot be
 * had. Only the members the app calls. When started or asked, it reports the device's newest
 * last known position from Android's LocationManager (over its enabled providers, GPS only when
 * the option opens it) to the registered listeners on the main thread, or null when none is known.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (!started)
			return;
		handler.post(new Runnable() {
			public void run() {
				if (!started)
					return;
				Location fix = lastKnownLocation();
				BDLocation location = fix == null ? null : new BDLocation(fix);
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
					l.onReceiveLocation(location);
			}
		});
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			if (provider.equals(LocationManager.GPS_PROVIDER) && !option.openGps)
				continue;
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			} catch (SecurityException e) {
				// no location permission for this provider
			}
		}
		return best;
	}
}
