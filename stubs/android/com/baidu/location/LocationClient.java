// Stand-in for the Baidu location SDK's LocationClient (device location, not rebuilt here).
// start() hands Android's last known fix (network provider, then GPS) to each registered
// listener; with no fix it calls nobody.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		Location fix = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (fix == null) {
			fix = lastKnown(LocationManager.GPS_PROVIDER);
		}
		if (fix == null) {
			return;
		}
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(new BDLocation(fix.getLatitude(), fix.getLongitude()));
		}
	}

	private Location lastKnown(String provider) {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			return manager == null ? null : manager.getLastKnownLocation(provider);
		} catch (SecurityException | IllegalArgumentException e) {
			return null; // no permission or no such provider: no fix
		}
	}
}
